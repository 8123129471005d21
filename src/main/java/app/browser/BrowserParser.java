/*
 * Base for a parser that runs as a Runnable and reports to its listeners. It calls notifyResult
 * for each item and notifyDone at the end.
 */
package app.browser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BrowserParser <T> implements Runnable {

	protected List<T> results = new ArrayList<T>();
	
	/**
	 * Copy-on-write, so listeners can be added or removed while a notify loop is iterating.
	 */
	protected List<ParserListener<T>> listeners = 
		new CopyOnWriteArrayList<ParserListener<T>>();
	
	protected List<String> locations;
	
	public abstract String getBrowserName();

	public void setLocations( List<String> locs){
		this.locations = locs;
	}
	
	public List<String> getLocations(){
		return this.locations;
	}
	
	/**
	 * Listener is executed in the context of Parser thread
	 */
	public void addListener(ParserListener<T> listener){
		listeners.add(listener);
	}
	
	public void removeListener(ParserListener<T> listener){
		listeners.remove(listener);
	}
	
	public void notifyResult(T it) {
		for( ParserListener<T> l : listeners ){
			l.onItem(it);
		}
	}

	public void notifyDone(boolean success) {
		for( ParserListener<T> l : listeners ){
			l.onComplete(success );
		}
	}
	
}
