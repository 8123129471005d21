/*
 * Gathers browser cache locations for every platform type from three path providers into sets that
 * ignore duplicates, then on each scan builds one parser per non-empty set and runs them one after
 * another on new threads. All parsers of a scan share one scan id, taken from a static counter
 * that createParser also draws from. ParserRunner forwards each item to the caller's listener,
 * writes CacheEntryBuilder items to a report writer, and starts the next parser when the previous
 * one reports completion. A stop event sets a quit flag so that no further parser is started, and
 * it also stops the current monitor.
 */
package app.browser;

import app.record.CacheEntry;
import app.record.CacheEntryBuilder;
import storage.index.FirefoxParser;
import app.cache.locate.FirefoxCacheFinder;
import app.valvovel.ValvoVelScanner;
import app.ie.history.IeIndexFinder;
import browser.cache.safari.SafariCacheScanner;
import app.safari.SafariCacheFinder;

import com.surfrecon.common.Platform;
import com.surfrecon.event.Event;
import com.surfrecon.event.EventListener;
import com.surfrecon.event.EventManager;
import com.surfrecon.monitor.ScanMonitor;
import com.surfrecon.report.ReportWriter;
import com.surfrecon.report.ReportWriterFactory;
import com.surfrecon.scan.control.FLStopScanEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class BrowserCacheScanner implements EventListener {
	private final Logger log = Logger.getLogger(BrowserCacheScanner.class.getName());
	
	protected Set<LocationEntry> safariLocations;

	protected Set<LocationEntry> firefoxLocations;

	protected Set<LocationEntry> ieLocations;

	protected CachePathProvider safariPaths = new SafariCacheFinder();

	protected CachePathProvider firefoxPaths = new FirefoxCacheFinder();

	protected CachePathProvider iePaths = new IeIndexFinder();

	/**
	 * Created on the first getInstance call; its constructor registers it for stop events, so that
	 * one instance stays registered from then on.
	 */
	private static BrowserCacheScanner instance;
	
	/**
	 * nextId pre-increments, so the first id handed out is 1001; scan and createParser both draw
	 * from this counter.
	 */
	private static int idCounter = 1000;
	
	/**
	 * Written by processEvent and read by ParserRunner.onComplete, which runs on the thread of the
	 * parser that just finished; scan resets it to false.
	 */
	private volatile boolean shouldQuit = false;

	private BrowserCacheScanner() {

		safariLocations = new HashSet<LocationEntry>();
		firefoxLocations = new HashSet<LocationEntry>();
		ieLocations = new HashSet<LocationEntry>();

		EventManager.getInstance().addListener("FLStopScanEvent", this);

		// initialize hash set for safari and firefox
		// to avoid duplication of locations if there is firefox or safari or
		// ie a few versions of FF installed 
		boolean isCaseSensitive = Platform.isCaseSensitive();
		// Every platform type is visited, not only the current one. Equal paths collapse in the
		// sets, so a path returned for both WINDOWS_XP and WINDOWS_2003 by getCommonPaths is
		// stored once.
		for( Platform.PlatformType pt : Platform.PlatformType.values() ) 
		{
			// getPathsFor returns null for platform types that have no case in its switch, hence
			// the null checks.
			List<String> sl = safariPaths.getPathsFor(pt);
			if (sl != null) {
				for( String path : sl )
					safariLocations.add(new LocationEntry(path, isCaseSensitive));
			}
			
			List<String> fl = firefoxPaths.getPathsFor(pt);
			if (fl != null) {
				for( String path : fl )
					firefoxLocations.add(new LocationEntry(path, isCaseSensitive));
			}
			
			// IE paths are passed through expandPaths before they are stored, and the expanded
			// list is checked for null.
			List<String> il = iePaths.expandPaths(iePaths.getPathsFor(pt));
			if (il != null) {
				for( String path : il )
					ieLocations.add(new LocationEntry(path, isCaseSensitive));
			}		
		}
	}

	public static BrowserCacheScanner getInstance() 
	{
		if (instance == null)
		{
			instance = new BrowserCacheScanner();
		}
		return instance;
	}

	/**
	 * Per-scan state held on the singleton; each call to scan overwrites it.
	 */
	private ScanMonitor monitor;
	protected ReportWriter reportWriter;
	protected int scanId;
	
	public void scan(ScanMonitor monitor, ParserListener<CacheEntry> listener)
	{
		List<BrowserParser<CacheEntry>> parsers = new ArrayList<BrowserParser<CacheEntry>>();
		scanId = nextId();
		setMonitor(monitor);
		shouldQuit = false;
		
		// now instantiate safari and ff parsers
		if (safariLocations.size() != 0) 
		{
			// Paths are copied out in HashSet iteration order, so their order in the list is not
			// the order in which they were added.
			Iterator<LocationEntry> sit = safariLocations.iterator();
			ArrayList<String> sl = new ArrayList<String>();
			while (sit.hasNext()) 
			{
				LocationEntry le = sit.next();
				String path = le.getPath();
				sl.add(path);
			}
			// One parser receives all Safari paths. The parsers run in list order: Safari, then
			// Firefox, then the IE set.
			parsers.add(new SafariCacheScanner( scanId, sl ));
		}

		if (firefoxLocations.size() != 0) 
		{
			Iterator<LocationEntry> fit = firefoxLocations.iterator();
			ArrayList<String> fl = new ArrayList<String>();
			while (fit.hasNext()) 
			{
				LocationEntry le = fit.next();
				String path = le.getPath();
				fl.add(path);
			}
			parsers.add(new FirefoxParser( scanId, fl ));
		}

		if (ieLocations.size() != 0) 
		{
			Iterator<LocationEntry> iit = ieLocations.iterator();
			ArrayList<String> il = new ArrayList<String>();
			while (iit.hasNext()) {
				LocationEntry le = iit.next();
				String path = le.getPath();
				il.add(path);
			}
			parsers.add(new ValvoVelScanner( scanId, il));
		}

		if ( log.isDebugEnabled())
		{
			log.debug("Browser parsers scheduled: ");
			for( BrowserParser<CacheEntry> p : parsers ){
				log.debug( p.getBrowserName() );
			}
		}
		
		// If no location set is filled, no parser runs and the runner completes at once.
		new ParserRunner( parsers, listener ).start();
	}
    
	private int nextId(){
		return ++idCounter;
	}

	/**
	 * A new LocationEntry(path) uses the platform's case rule. The sets are tried in the order
	 * Safari, Firefox, IE, and a provider is also chosen when its isExcluded finds a match.
	 * Returns null when nothing matches.
	 */
	public BrowserParser<CacheEntry> createParser(String path) 
	{
		BrowserParser<CacheEntry> parser = null;
		if( safariLocations.contains(new LocationEntry(path)) || 
				safariPaths.isExcluded(path) )
		{
			parser = new SafariCacheScanner(nextId(), path);
		}
		else if( firefoxLocations.contains(new LocationEntry(path)) || 
				firefoxPaths.isExcluded(path) )
		{
			parser = new FirefoxParser(nextId(), path);
		}
		else if( ieLocations.contains(new LocationEntry(path)) ||
				iePaths.isExcluded(path) )
		{
			parser = new ValvoVelScanner(nextId(), path);
		}
		
		return parser;
	}
	
	@Override
	public void processEvent(Event ev) {
		// The monitor is null before the first scan. Here the stop only keeps further parsers from
		// starting; the running parser thread is not touched.
		if( ev instanceof FLStopScanEvent ) {
			shouldQuit = true;
			if (getMonitor() != null)
			{
				getMonitor().stop();
			}
		}
	}

	public ScanMonitor getMonitor() {
		return monitor;
	}

	public void setMonitor(ScanMonitor monitor) {
		this.monitor = monitor;
	}
	
	/**
	 * Equality uses this entry's caseSensitive flag. When case-insensitive, hashCode uses the
	 * upper-cased path, so "C:\Foo" and "c:\foo" hash alike and compare equal.
	 */
	static class LocationEntry 
	{
		protected String path;

		protected String upperPath;
		
		protected boolean caseSensitive;

		public LocationEntry(String p) {
                     setPath(p);
                     caseSensitive = Platform.isCaseSensitive();
		}

		public LocationEntry(String p, boolean isCaseSensitive )
		{
			setPath(p);
			caseSensitive = isCaseSensitive;
		}
		
		public String getPath() {
			return path;
		}

		/**
		 * upperPath is recomputed together with path, so the two always match; a null path throws
		 * at toUpperCase.
		 */
		public void setPath(String p) {
			path = p;
			upperPath = p.toUpperCase();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof LocationEntry) {
				boolean isEqual = caseSensitive ? 
						  this.getPath().equals(((LocationEntry)obj).getPath() ) : 
				            this.getPath().equalsIgnoreCase( ((LocationEntry)obj).getPath() );

				return isEqual;
			}
			return false;
		}

		public int hashCode() {
			return caseSensitive ? path.hashCode(): upperPath.hashCode();
		}
	}
	
	/**
	 * Runs the parsers as a chain: start launches the first one, and each onComplete launches the
	 * next until none are left or a stop has been seen.
	 */
	class ParserRunner implements ParserListener<CacheEntry>{
		
		private ParserListener<CacheEntry> callback;
		private List<BrowserParser<CacheEntry>> parsers;
		private Iterator<BrowserParser<CacheEntry>> pi;
		
		public ParserRunner( List<BrowserParser<CacheEntry>> parsers, ParserListener<CacheEntry> callback ){
			this.parsers = parsers;
			this.callback = callback;
			// Registers itself as listener on every parser before any of them starts, so no item
			// or completion is missed.
			for( BrowserParser<CacheEntry> p : parsers )
				p.addListener(this);
		}

		public void start() 
		{
			if (log.isDebugEnabled())
			{
				Iterator<BrowserCacheScanner.LocationEntry> sit = safariLocations.iterator();
				if( sit.hasNext() )
				{
					log.debug("================== Safari cache locations ==================");
				}
				while( sit.hasNext()) 
				{
					LocationEntry le = sit.next();
					String path = le.getPath();
					log.debug(path);
				}
				
				Iterator<BrowserCacheScanner.LocationEntry> fit = firefoxLocations.iterator();
				if (fit.hasNext())
				{
					log.debug("================== Firefox cache locations ==================");
				}
				while( fit.hasNext()) 
				{
					LocationEntry le = fit.next();
					String path = le.getPath();
					log.debug(path);
				}
		
				Iterator<BrowserCacheScanner.LocationEntry> iit = ieLocations.iterator();
				if( iit.hasNext() )
				{
					log.debug("================== InternetExplorer cache locations ==================");
				}
				while( iit.hasNext()) 
				{
					LocationEntry le = iit.next();
					String path = le.getPath();
					log.debug(path);
				}
			}
			
			// Shared with onComplete, which advances it from whichever parser thread has just
			// finished.
			pi = parsers.iterator();

			if( pi.hasNext() )
			{ 
				// instantiate reportWriter before launching any Parser
				// to capture event from Parsers
				reportWriter = ReportWriterFactory.create(scanId);
				BrowserParser<CacheEntry> p = pi.next();
				if (log.isDebugEnabled()) log.debug("Starting " + p.getBrowserName() + " browser parser.");
				// The section is opened before the thread starts, so the parser's items land in
				// it.
				reportWriter.startSection(p.getBrowserName());
				Thread t = new Thread(p, p.getBrowserName() );
				t.start();
			}
			else
			{
				callback.onComplete(true);
			}

		}

		public void onComplete(boolean success) {
			// Once shouldQuit is set, the remaining parsers are skipped and the writer is closed.
			if( !shouldQuit && pi.hasNext()){ 
				BrowserParser<CacheEntry> p = pi.next();
				if (log.isDebugEnabled()) log.debug("Starting " + p.getBrowserName() + " browser parser.");
				reportWriter.startSection(p.getBrowserName());
				Thread t = new Thread(p, p.getBrowserName() );
				t.start();		
			}else{
				if (log.isDebugEnabled()) log.debug("Completed browser parsing.  bShouldQuit = " + shouldQuit);
				reportWriter.flush();
				reportWriter.close();
				// Success reflects only the last parser's result, and a stopped scan always
				// reports true; for example, a stop after a failing parser still gives
				// onComplete(true).
				callback.onComplete( shouldQuit || success );
			}
		}

		public void onItem(CacheEntry it) {
			// Only CacheEntryBuilder items reach the report; every item is forwarded to the
			// callback.
			if( it instanceof CacheEntryBuilder )
				reportWriter.write((CacheEntryBuilder)it);
			callback.onItem(it);
		}
		
	}
}
