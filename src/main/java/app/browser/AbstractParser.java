package app.browser;

import app.record.CacheEntry;

import com.surfrecon.event.Event;
import com.surfrecon.event.EventListener;
import com.surfrecon.event.EventManager;
import com.surfrecon.scan.PauseScanEvent;
import com.surfrecon.scan.control.FLStopScanEvent;

import java.util.concurrent.Semaphore;

/**
 * Base class for parsers that handles pausing and stopping of a scan.
 */
public abstract class AbstractParser extends BrowserParser<CacheEntry> implements EventListener {

	/**
	 * paused, waiter and stopped are written by the event thread and read by the parser thread, so
	 * they are volatile.
	 */
	protected volatile boolean paused;
	protected volatile Semaphore waiter;
	protected volatile boolean stopped;
	protected int limit;

	/**
	 * The parser registers for stop and pause events as soon as it is built and again each time it
	 * runs, and leaves the event manager when it is done.
	 */
	public AbstractParser(int limit) {
		super();
		setLimit(limit);
		resetState();
	}
	
	/**
	 * Clearing waiter here is safe because a resume event is only acted on while paused.
	 */
	protected void resetState(){
		stopped = false;
		paused = false;
		waiter = null;
		EventManager.getInstance().addListener("FLStopScanEvent", this);
		EventManager.getInstance().addListener("PauseScanEvent", this);
	}
	
	public int getLimit() {
		return limit;
	}


	public void setLimit(int limit) {
		this.limit = limit;
	}

	private void createWaiter(){
		waiter = new Semaphore(0);
	}
	
	public void releaseWaiter(){
		waiter.release();
	}
	
	public void awaitWaiter() throws InterruptedException
	{
		waiter.acquire();
	}

	public boolean isPaused() {
		return paused;
	}
	
	
	/*
	 * Common logic to check if scan can proceed;
	 * */
	protected boolean canProceed(){
		if( stopped ) return false;
		
		if( this.isPaused() )
		{
			try {
				awaitWaiter();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Checked again because a stop that arrives while paused releases the waiter and must
		// still end the scan.
		return !stopped;
	}
	
	/*
	 * common event handling for Parser
	 * if some functionality should be added
	 * override this method but take care to call
	 * super.processEvent(ev);
	 * 
	 * @see EventListener#processEvent(Event)
	 */
	@Override
	public void processEvent(Event ev) {
		if( ev instanceof PauseScanEvent ){
			if( ((PauseScanEvent)ev).isPaused() ){
				// A new semaphore with no permits is made by the first pause, so the parser blocks
				// until the matching resume or stop; a second pause keeps the one it may block on.
				if( !paused )
					createWaiter();		
				paused = true;
			}else if( paused ){
				paused = false;
				releaseWaiter();
			}
		} else if( ev instanceof FLStopScanEvent ){
			stopped = true;
			// Only release when paused, since otherwise no waiter may exist.
			if( paused )
				releaseWaiter();
		}
	}
	
	@Override
	public void notifyResult(CacheEntry it) 
	{
		// When stopped, the item is dropped; run() tells the listeners once that it is done.
		if(canProceed())
			super.notifyResult(it);
	}
	
	
	@Override
	public void notifyDone(boolean success) 
	{
		EventManager.getInstance().removeListener("FLStopScanEvent", this);
		EventManager.getInstance().removeListener("PauseScanEvent", this);
		super.notifyDone(success);
	}
	
}
