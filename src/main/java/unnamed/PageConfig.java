/*
 * Holds one page's display settings, read from a Gson LinkedTreeMap whose fields also carry Gson
 * serialization annotations. The constructor copies and casts each map entry. The getters replace
 * a null value with a default and store it back, so later reads and serialization see that
 * default. Strings default to empty and flags to false, except zoom controls, which default to
 * true.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

public class PageConfig
{
	@Expose
	@SerializedName("label")
	private String mLabel;
	@Expose
	@SerializedName("url")
	private String mUrl;
	@Expose
	@SerializedName("back_button_label")
	private String mBackButtonLabel;
	@Expose
	@SerializedName("reload_data_after_close")
	private Boolean mReloadDataAfterClose;
	@Expose
	@SerializedName("use_simple_browser")
	private Boolean mUseSimpleBrowser;
	@Expose
	@SerializedName("do_not_pre_cache")
	private Boolean mDoNotPreCache;

	/**
	 * A missing key yields null. A value of another JSON type, such as the string "true" where a
	 * boolean is expected, throws ClassCastException.
	 */
	public PageConfig(LinkedTreeMap config)
	{
		this.mLabel = (String) config.get("label");
		this.mUrl = (String) config.get("url");
		this.mBackButtonLabel = (String) config.get("back_button_label");
		this.mReloadDataAfterClose = (Boolean) config.get("reload_data_after_close");
		this.mUseSimpleBrowser = (Boolean) config.get("use_simple_browser");
		this.mDoNotPreCache = (Boolean) config.get("do_not_pre_cache");
		this.mZoomControlsEnabled = (Boolean) config.get("zoom_controls_enabled");
		this.mShowInPopupModal = (Boolean) config.get("show_in_popup_modal");
	}

	public String getLabel()
	{
		if (this.mLabel == null)
		{
			this.mLabel = "";
		}

		return this.mLabel;
	}

	public String getUrl()
	{
		if (this.mUrl == null)
		{
			this.mUrl = "";
		}

		return this.mUrl;
	}

	public boolean isUseSimpleBrowser()
	{
		if (this.mUseSimpleBrowser == null)
		{
			this.mUseSimpleBrowser = false;
		}

		return this.mUseSimpleBrowser;
	}

	public boolean isDoNotPreCache()
	{
		if (this.mDoNotPreCache == null)
		{
			this.mDoNotPreCache = false;
		}

		return this.mDoNotPreCache;
	}

	@Expose
	@SerializedName("zoom_controls_enabled")
	private Boolean mZoomControlsEnabled;

	/**
	 * Unlike the other flags, a missing value defaults to true.
	 */
	public boolean isZoomControlsEnabled()
	{
		if (this.mZoomControlsEnabled == null)
		{
			this.mZoomControlsEnabled = true;
		}

		return this.mZoomControlsEnabled;
	}

	@Expose
	@SerializedName("show_in_popup_modal")
	private Boolean mShowInPopupModal;

	public boolean isShowInPopupModal()
	{
		if (this.mShowInPopupModal == null)
		{
			this.mShowInPopupModal = false;
		}

		return this.mShowInPopupModal;
	}
}
