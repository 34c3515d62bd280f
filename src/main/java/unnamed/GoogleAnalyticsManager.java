package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton that sends magazine, page, article and tap events to Google Analytics and times how
 * long each page, article and magazine is read.
 */
public class GoogleAnalyticsManager {

	private static GoogleAnalyticsManager instance;

	public enum TrackerType {
		APP_TRACKER, GLOBAL_TRACKER, DEBUG_TRACKER
	}
	
	private final GoogleAnalytics analytics;
	
	private String magazineTitle;
	private String currentArticleTitle;
	private String lastArticleTitle;

  boolean magazineOpened = false;
  boolean magazineReading = false;

	SparseArray<String> pageTitles;
	
	private HashMap<TrackerType, Tracker> trackers = new HashMap<>();
	
	private ArrayList<PendingHit> pendingHits = new ArrayList<>();

	// Time tracking members
	private int trackedPage = -1;
	/**
	 * -1 means no page yet; setCurrentPage compares against it to skip repeated calls.
	 */
	private int currentPage = -1;
	private ElapsedTimer pageTimer;
	private ElapsedTimer articleTimer;
	private ElapsedTimer magazineTimer;

	private GoogleAnalyticsManager(Context context) {
		analytics = GoogleAnalytics.getInstance(context);
		// Hits queued locally are dispatched every 20 seconds.
		analytics.setLocalDispatchPeriod(20);
		analytics.setDryRun(false);

		pageTimer = new ElapsedTimer();
		articleTimer = new ElapsedTimer();
		magazineTimer = new ElapsedTimer();
		
		if (analytics.isDryRunEnabled()) {
			Logger.logDebug("GoogleAnalyticsManager", "Google Analytics is running in dry mode.");
		}
	}
	
	/**
	 * Returns null until init has run; callers must call init first.
	 */
	public static GoogleAnalyticsManager getInstance() {
		if (instance == null) {
			Logger.error("Error calling GoogleAnalyticsManager.getInstance() before GoogleAnalyticsManager.init()");
		}
		return instance;
	}
	
	/**
	 * Creates trackers lazily and caches them per type. Returns null when the tracking id for that
	 * type is empty, so no tracker is cached and the lookup is tried again on the next call.
	 */
	private Tracker getTracker(TrackerType trackerType) {
		Tracker tracker = trackers.get(trackerType);
		// no tracker yet created
		if (trackers.containsKey(trackerType) == false || tracker == null) {
			AppSettings appSettings = SettingsManager.getInstance().getSettings(true);
			String trackingId = null;
			switch (trackerType) {
			case APP_TRACKER:
				// Set the trackingId
				trackingId = appSettings.getGoogleAnalyticsTrackingId();

				// Need to check if trackingId string is empty
				if (TextUtils.isEmpty(trackingId)) {
					return null;
				}
				
				tracker = analytics.newTracker(trackingId);
				break;
			case GLOBAL_TRACKER:
				// Set the trackingId
				trackingId = appSettings.getGlobalGoogleAnalyticsTrackingId();

				// Need to check if trackingId string is empty
				if (TextUtils.isEmpty(trackingId)) {
					return null;
				}
				
				tracker = analytics.newTracker(trackingId);
				break;
			case DEBUG_TRACKER:
				tracker = analytics.newTracker("UA-00000000-0");
				break;
			}
			
			trackers.put(trackerType, tracker);
		}
		
		// final validity check
		final Tracker activeTracker = trackers.get(trackerType);

		// The client id and settings are applied on every lookup, not only on creation, so a
		// tracker follows the current login state.
		if (activeTracker != null) {
			// Set useSecure to true for the tracker to make requests with https
			activeTracker.enableAdvertisingIdCollection(false);
			activeTracker.setUseSecure(true);
			if (LoginManager.getInstance().isUserLoggedIn()) {
				activeTracker.setClientId(LoginManager.getInstance().getAccount().getUserId());
			} else {
				activeTracker.setClientId(null);
			}
		} else {
			// Drops the null entry so the next lookup retries creation.
			trackers.remove(trackerType);
		}
		
		return activeTracker; // return tracker (null if no tracking id set)
	}

	// Sends the time spent on the given page to Google Analytics.
	private void sendPageTime(int pageNumber, long timeSpentOnPage) {
		if (TextUtils.isEmpty(magazineTitle)) {
			Logger.logWarn("GoogleAnalyticsManager", "The magazineTitle is empty! Did the magazine load correctly?");
			return;
		}
		
		// Log page time value to Google Analytics
		// The page time metric has a range of 1.5 seconds to 60 minutes.
		// Values less than 1.5 seconds or larger than 60 minutes will be discarded.
		if (pageNumber != -1) {
			// 1500 to 3600000 ms is 1.5 seconds to 60 minutes; times outside that range are not
			// sent.
			if (timeSpentOnPage >= 1500 && timeSpentOnPage <= 3600000) {
				sendHitToAllTrackers(new HitBuilders.TimingBuilder(
						"Page Time", magazineTitle, timeSpentOnPage)
						.setLabel(String.valueOf(pageNumber)).build());
			}
			

		} else {
			Logger.logWarn("GoogleAnalyticsManager", "Trying to send a page hit with pageNumber -1!");
		}
	}
	
	/**
	 * Calls after the first are ignored, so the first Context passed is the one used.
	 */
	public static void init(Context context) {
		if (instance != null) {
			return;
		}
		instance = new GoogleAnalyticsManager(context);
	}

  // Sends the time spent on the given article to Google Analytics.
  private void sendArticleTime(String title, long timeSpentOnArticle) {
		if (TextUtils.isEmpty(magazineTitle)) {
			Logger.logWarn("GoogleAnalyticsManager", "The magazineTitle is null! Did the magazine load correctly?");
			return;
		}
		
		if (!TextUtils.isEmpty(title)) {
			// Log article time value to Google Analytics
			// The article time metric has a range of 2 seconds to 20 hours.
			// Values less than 2 seconds or larger than 20 hours will be
			// discarded.
			if (timeSpentOnArticle >= 2000 && timeSpentOnArticle <= 72000000) {
				sendHitToAllTrackers(new HitBuilders.TimingBuilder(
						"Article Time", magazineTitle, timeSpentOnArticle)
						.setLabel(title).build());
			}
		} else {
			Logger.logWarn("GoogleAnalyticsManager", "Trying to send an article hit with null title!");
		}
	}
	
	private void sendHit(Map<String, String> params, TrackerType trackerType) {
		final Tracker tracker = getTracker(trackerType);
		
		// The tracker is looked up before this check, so even a null hit can create a tracker.
		if (params == null) {
			return;
		}
		
		if (tracker == null) {
			// Hits with no tracker yet are queued and sent later by sendPendingHits.
			pendingHits.add(new PendingHit(params, trackerType));
		} else {
			tracker.send(params);
		}
	}
	
	class PendingHit {
		public Map<String, String> params;
		public TrackerType trackerType;
		public PendingHit(Map<String, String> params, TrackerType trackerType) {
			this.params = params;
			this.trackerType = trackerType;
		}
	}
	
	// Looks up the article title for the given page. If there is
	// no article for the given page, then search backwards and return
	// the first article title found before. If no article was found, return null.
	private String getArticleTitle(int pageNumber) {
		if (pageTitles == null) {
			return null;
		}

		String title = pageTitles.get(pageNumber);

		// Keep looking for title going backwards starting at pageNumber
		if (title == null) {
			while (pageNumber >= 0) {
				title = pageTitles.get(pageNumber);
				if (title == null) {
					pageNumber--;
				} else {
					break;
				}
			}
		}

		return title;
	}
	
	private String getDayName(int day) {
		switch (day) {
		case Calendar.MONDAY: return "Monday";
		case Calendar.TUESDAY: return "Tuesday";
		case Calendar.WEDNESDAY: return "Wednesday";
		case Calendar.THURSDAY: return "Thursday";
		case Calendar.FRIDAY: return "Friday";
		case Calendar.SATURDAY: return "Saturday";
		case Calendar.SUNDAY: return "Sunday";
		}
		
		Logger.warn("dayOfTheWeek() returns null! Value: " + String.valueOf(day));
		
		return null;
	}
	
	/**
	 * Sends the timings that are still open. Each send applies its own range checks, and the
	 * magazine total must be 3000 to 14400000 ms, which is 3 seconds to 4 hours.
	 */
	private void flushTimings() {
		if (pageTimer != null) {
			sendPageTime(trackedPage, pageTimer.elapsedMillis());
		}
			
		if (articleTimer != null) {
			sendArticleTime(currentArticleTitle, articleTimer.elapsedMillis());
		}
		
		if (magazineTimer != null && !TextUtils.isEmpty(magazineTitle) && magazineTimer.elapsedMillis() >= 3000 && magazineTimer.elapsedMillis() <= 14400000) {
			sendHitToAllTrackers(new HitBuilders.TimingBuilder("Magazine Time", magazineTitle, magazineTimer.elapsedMillis())
					.setLabel(magazineTitle).build());
		}
	}
	
	public void setCurrentPage(int pageNumber) {
		
		// Ignore if page number hasn't changed.
		if (pageNumber == currentPage) {
			return;
		}
		
		currentPage = pageNumber;
		
		if (pageTitles != null) {
			// Retrieve article title for current page
			if (currentArticleTitle == null || lastArticleTitle == null) {
				// Only initialize last article once we actually know it
				if (pageNumber != -1) {
					currentArticleTitle = getArticleTitle(pageNumber);
					lastArticleTitle = currentArticleTitle;
				}
			} else {
				currentArticleTitle = getArticleTitle(pageNumber);
			}
			
			// Check if article title has changed
			if (currentArticleTitle != null && lastArticleTitle != null && !currentArticleTitle.equals(lastArticleTitle)) {
				// The old article's time is sent before its timer restarts, so the elapsed time is
				// not lost.
				sendArticleTime(lastArticleTitle, articleTimer.elapsedMillis());
				articleTimer.start();
			}
			
			lastArticleTitle = currentArticleTitle;
		}
		
		// Check if page number has changed
		if (trackedPage != -1 && trackedPage != pageNumber) {
			sendPageTime(trackedPage, pageTimer.elapsedMillis());
			pageTimer.start();
		}
		
		trackedPage = pageNumber;
	}
	
	public void trackMagazineOpened(Issue issue) {
		
		magazineTitle = issue.getName();
    magazineOpened = true;
    magazineReading = true;

    // The titles are cleared before setArticles so the title lookups start fresh for this issue.
    currentArticleTitle = null;
    lastArticleTitle = null;
    
    trackedPage = -1;
    currentPage = -1;
    
    magazineTimer.start();
    pageTimer.start();
    
    setArticles(issue.getXFormArticles());
    
    if (!TextUtils.isEmpty(magazineTitle)) {
		// Log magazine title
		sendHitToAllTrackers(new HitBuilders.EventBuilder("Magazine Opened",
						"Name").setLabel(magazineTitle).build());
    }

		// Log day magazine was opened
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date()); // reset calendar

		String dayName = getDayName(cal.get(Calendar.DAY_OF_WEEK));
		if (dayName != null) {
			sendHitToAllTrackers(new HitBuilders.EventBuilder("Magazine Opened",
							"Day").setLabel(dayName).build());
		}

		// Log time magazine was opened
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// Wraps at midnight; hour 23 gives the label "23:00-00:00".
		int hourPlusOne = (hour + 1) % 24;
		String hourStr = String.format(Locale.ENGLISH, "%02d:00-%02d:00", hour,
				hourPlusOne);
		sendHitToAllTrackers(new HitBuilders.EventBuilder("Magazine Opened",
						"Time").setLabel(hourStr).build());
		
		// Log date magazine was opened
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from zero, so 1 is added; March 7 gives "03/07".
		int month = cal.get(Calendar.MONTH)+1;
		String dateStr = String.format(Locale.ENGLISH, "%02d/%02d", month, day);
		sendHitToAllTrackers(new HitBuilders.EventBuilder("Magazine Opened", "Date")
				.setLabel(dateStr).build());
	}

	public void trackHotspot(Hotspot hotspot, String category, String label) {
		String hotspotTitle = magazineTitle;
		
		String articleTitle = getArticleTitle(hotspot.getPage());
		if (!TextUtils.isEmpty(articleTitle)) {
			hotspotTitle += ", " + articleTitle;
		}
		
		hotspotTitle += ", Page: " + hotspot.getPage();
		
		if (!TextUtils.isEmpty(label)) {
			hotspotTitle += " - " + label;
		}

		// Log hotspot clicked
		sendHitToAllTrackers(new HitBuilders.EventBuilder("Hotspot", category).setLabel(hotspotTitle)
						.setValue(hotspot.getPage()).build());
	}

	public void trackDynamicContent(DynamicContent content) {
		// Locale.UK fixes the number formatting of the page, whatever the device locale.
		String adTitle = String.format(Locale.UK, "%s Ad \"%s\" in %s, Page: %d", StringUtils.capitalizeWords(content.getType()), content.getName(), magazineTitle, content.getPage());
		
		sendHitToAllTrackers(new HitBuilders.EventBuilder("Dynamic Content",
			"Clicked").setLabel(adTitle).build());
	}
	
	public void setArticles(List<XFormArticle> articles) {
		// Cleared first so an empty or null list leaves no titles from a previous issue.
		pageTitles = null;
		
		if (articles == null || articles.isEmpty()) {
			return;
		}
		
		pageTitles = new SparseArray<>();
		
		for (XFormArticle obj : articles) {
			pageTitles.put(obj.getPage(), obj.getTitle());
		}
		
		// Get current page's article title
		if (trackedPage != -1) {
			currentArticleTitle = getArticleTitle(trackedPage);
		}
		
		// Restarted here, so the first article's time counts from when the articles were loaded.
		articleTimer.start();
	}
	
	public void sendHitToAllTrackers(Map<String, String> params) {
		sendHit(params, TrackerType.APP_TRACKER);
		sendHit(params, TrackerType.GLOBAL_TRACKER);
	}
	
	public void sendPendingHits() {
		if (pendingHits.isEmpty()) {
			return;
		}
		Logger.logDebug("GoogleAnalyticsManager", "Attempting to send " + pendingHits.size() + " pending hit" + (pendingHits.size() > 1 ? "s" : ""));
		// Only hits whose tracker now exists are removed; the rest stay queued for a later call.
		Iterator<PendingHit> iterator = pendingHits.iterator();
		while (iterator.hasNext()) {
			try {
				PendingHit nextPending = iterator.next();
				
				Tracker tracker = getTracker(nextPending.trackerType);
				
				// Send hit if the tracker becomes available
				if (tracker != null) {
					tracker.send(nextPending.params);
					iterator.remove();
				}
			} catch (ConcurrentModificationException e) {
				// Ignore exception
			}
		}
	}
	
	// Sends the hit to the global tracker only
	public void sendGlobalHit(Map<String, String> params) {
		sendHit(params, TrackerType.GLOBAL_TRACKER);
	}
	
	/**
	 * Marks reading as stopped, sends the open timings, then dispatches the queued hits at once
	 * instead of waiting for the 20 second period.
	 */
	public void onStop() {
		magazineReading = false;
		flushTimings();
		analytics.dispatchLocalHits();
	}

  public void trackHeaderTapped() {
    HitBuilders.EventBuilder eventBuilder = magazineOpened
					? new HitBuilders.EventBuilder("Header Tapped", "Tapped").setLabel("Tapped after reading a magazine.")
					: new HitBuilders.EventBuilder("Header Tapped", "Tapped").setLabel("Tapped before reading a magazine.");

    sendHitToAllTrackers(eventBuilder.build());

    // Log day header was tapped
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date()); // reset calendar

    String dayName = getDayName(cal.get(Calendar.DAY_OF_WEEK));
    if (dayName != null) {
			sendHitToAllTrackers(new HitBuilders.EventBuilder( "Header Tapped", "Day").setLabel(dayName).build());
    }

    // Log time header was tapped
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int hourPlusOne = (hour + 1) % 24;
    String hourStr = String.format(Locale.ENGLISH, "%02d:00-%02d:00", hour, hourPlusOne);
		sendHitToAllTrackers(new HitBuilders.EventBuilder("Header Tapped", "Time").setLabel(hourStr).build());
  }
}
