/*
 * Plays a rewarded video ad in full screen, then either finishes or shows a follow-up page with an
 * image or a web view. onCreate decodes the suggestion's click action into video, image, action
 * and extra values, wires the views, and starts two main-thread timers: a progress tick and a
 * 5-second load timeout. Playback completion or the instant-done button goes through finishIfDone,
 * which may run handleCompletion to record the reward or build a follow-up link. The flags
 * finishedBefore and videoPartDone link these steps and survive recreation through the
 * instance-state bundle.
 */
package ir.tapsell.tapselldevelopersdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import ir.tapsell.tapselldevelopersdk.developer.models.SuggestedCallToActionsItem;
import ir.tapsell.tapselldevelopersdk.services.ServerConfig;
import ir.tapsell.tapselldevelopersdk.services.asynchservices.core.HttpConnection;
import ir.tapsell.tapselldevelopersdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapselldevelopersdk.styledview.DonutProgress;
import ir.tapsell.tapselldevelopersdk.styledview.StyledDialog;
import ir.tapsell.tapselldevelopersdk.ui.UiProvider;
import ir.tapsell.tapselldevelopersdk.ui.utility.ActivityWebViewClient;
import ir.tapsell.tapselldevelopersdk.ui.utility.WebViewDefaultInterface;
import ir.tapsell.tapselldevelopersdk.utils.ResourceIdResolver;
import ir.tapsell.tapselldevelopersdk.utils.SuggestionManager;

import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ShowVideoPage extends Activity {
	private String videoUrl;
	private String imageUrl = null;
	String actionUrl = null;
	String extraParam = null;
	/**
	 * Set by finishIfDone once a loaded video ends or is skipped; after that, back no longer asks,
	 * the close button finishes, and the timeout does nothing.
	 */
	private boolean finishedBefore = false;
	boolean videoPartDone;
	/**
	 * Set only by the Telegram branch of handleCompletion, so that the next activity result posts
	 * the completion built into actionUrl.
	 */
	boolean telegramFollow = false;
	private boolean backDisabled = false;
	SuggestedCallToActionsItem suggestion;
	/**
	 * handleCompletion fills the braced placeholders from the completion strategy; parseQuery
	 * later reads them back out of the query string.
	 */
	private String linkTemplate = "http://np.com?developerAppId={developerAppId}&callToActionId={callToActionId}&link={link}&suggestionId={suggestionId}";
	private int titleTagLength = 7;
	Dialog backDialog;
	DonutProgress donutProgress;

	private Runnable startRunnable;
	Handler delayHandler;
	Runnable timeoutRunnable;
	Handler timeoutHandler;
	// Views:
	private View gotoUrlLayout;
	private View videoLayout;
	private View extraImageLayout;
	private WebView webView;
	private ImageView extraImageView;
	private ImageButton closeButton;
	private TextView titleView;
	private ImageView ctaIconView;
	private ImageView restartButton;
	private ImageView soundButton;
	private View playerLayout;
	private View playerBackgroundLayout;
	ImageView instantDoneButton;
	VideoView videoView;
	/**
	 * Set by onPrepared, by the timeout, or by the image path of scheduleStart; until then clicks
	 * on the video are ignored and finishIfDone just finishes.
	 */
	boolean loaded = false;

	private int noValue = -1;
	private int restoreVolume;
	static int finishRequestCode;
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the URL has no query or a pair lacks '=', parseQuery returns an empty map, so each of
		// the three ids is posted as null.
		if (telegramFollow) {
			try {
				Map<String, String> query = parseQuery(new URL(actionUrl));
				postSuggestion(query.get("callToActionId"), query.get("developerAppId"), query.get("suggestionId"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (requestCode == finishRequestCode)
			finish();
		else if(requestCode == 29)
			finish();
	}

	@Override
	public void onBackPressed() {
		try {
			if(backDisabled)
				return;
			// The confirm dialog is shown only while a reward is still at stake; once
			// finishedBefore is set, back behaves normally.
			if (videoView.isPlaying() && !finishedBefore) {
				backDialog = new StyledDialog(this, false);
				backDialog.setContentView(ResourceIdResolver.getResourceId(this, "layout", "styled_dialog"));
				Button ok_button = backDialog
						.findViewById(ResourceIdResolver.getResourceId(this, "id", "btn_ok"));
				Button cancel = backDialog
						.findViewById(ResourceIdResolver.getResourceId(this, "id", "btn_cancel"));
				TextView titleView = backDialog
						.findViewById(ResourceIdResolver.getResourceId(this, "id", "txt_title"));
				TextView msgView = backDialog
						.findViewById(ResourceIdResolver.getResourceId(this, "id", "txt_reader_description"));
				titleView.setText(ResourceIdResolver.getResourceId(this, "string", "ignore_reward_title"));
				msgView.setText(ResourceIdResolver.getResourceId(this, "string", "ignore_reward_content"));
				ok_button.setText(ResourceIdResolver.getResourceId(this, "string", "ignore_reward_ok"));
				cancel.setText(ResourceIdResolver.getResourceId(this, "string", "ignore_reward_cancel"));
				ok_button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						backDialog.dismiss();
						// Calls the superclass directly, since calling this class's own
						// onBackPressed would show the dialog again while the video is still
						// playing.
						ShowVideoPage.super.onBackPressed();
					}
				});
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						backDialog.dismiss();
					}
				});
				backDialog.show();
			} else
				super.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Splits the query on '&' and each pair at its first '=', URL-decoding both sides; a later
	 * duplicate key replaces the earlier value but keeps its place in the LinkedHashMap.
	 */
	private Map<String, String> parseQuery(URL url) {
		Map<String, String> query_pairs;
		try {
			query_pairs = new LinkedHashMap<String, String>();
			String query = url.getQuery();
			String[] pairs = query.split("&");
			for (String pair : pairs) {
				int idx = pair.indexOf("=");
				query_pairs.put(
						URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
						URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}
		} catch (Exception e) {
			// Any failure, such as a null query or a pair with no '=', discards the pairs parsed
			// so far and yields an empty map instead.
			e.printStackTrace();
			query_pairs = new LinkedHashMap<String, String>();
		}
		return query_pairs;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceIdResolver.getResourceId(this, "layout", "show_video_page"));

		suggestion = (SuggestedCallToActionsItem) getIntent().getSerializableExtra("suggestion");

		bindViews();
		// Must run before setVideoPath and setupExtraImage, because it is what sets videoUrl,
		// imageUrl, actionUrl and extraParam.
		parseActionOnClick();
		showHeader();
		setVideoPath(videoUrl);
		setupListeners(savedInstanceState);
		setupExtraImage();
		donutProgress = findViewById(ResourceIdResolver.getResourceId(this, "id", "donut_progress"));
		scheduleStart();
		startTimeout();
		// The bundle is read directly because onRestoreInstanceState runs after onCreate, so
		// finishedBefore has not been restored from it yet.
		if(finishedBefore || (savedInstanceState != null && savedInstanceState.containsKey("isFinishedBefore") && savedInstanceState.getBoolean("isFinishedBefore"))){
			showGotoUrlLayout();
		}
		else {
			videoView.start();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		try {
			if (state != null) {
				if (state.containsKey("isFinishedBefore")) {
					finishedBefore = state.getBoolean("isFinishedBefore");
					// Read only when isFinishedBefore is present; both keys are always written
					// together by onSaveInstanceState.
					videoPartDone = state.getBoolean("isVideoPartDone");
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putBoolean("isFinishedBefore", finishedBefore);
			outState.putBoolean("isVideoPartDone", videoPartDone);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Only one tick is ever pending, since each tick posts the next from inside its run,
			// so removing the latest startRunnable stops the chain.
			delayHandler.removeCallbacks(startRunnable);
			timeoutHandler.removeCallbacks(timeoutRunnable);
			if(videoView.isPlaying())
				videoView.pause();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	private void bindViews(){
		gotoUrlLayout = findViewById(ResourceIdResolver.getResourceId(this, "id", "goto_url_layout"));
		videoLayout = findViewById(ResourceIdResolver.getResourceId(this, "id", "video_layout"));
		soundButton = findViewById(ResourceIdResolver.getResourceId(this, "id", "sound_btn"));
		instantDoneButton = findViewById(ResourceIdResolver.getResourceId(this, "id", "instant_done_btn"));
		restartButton = findViewById(ResourceIdResolver.getResourceId(this, "id", "restart_video"));
		playerLayout = findViewById(ResourceIdResolver.getResourceId(this, "id", "player_layout"));
		playerBackgroundLayout = findViewById(ResourceIdResolver.getResourceId(this, "id", "player_background_layout"));
		ctaIconView = findViewById(ResourceIdResolver.getResourceId(this, "id", "cta_icon"));
		titleView = findViewById(ResourceIdResolver.getResourceId(this, "id", "title"));
		videoView = findViewById(ResourceIdResolver.getResourceId(this, "id", "video"));
	}

	private void showHeader() {
		UiProvider.getInstance(this).showLogo(suggestion.getIconUrl(),ctaIconView);

		String title = suggestion.getTitle();

		// strip a leading tag of the form "[.....]"
		if((title.contains("[") && title.contains("]") && title.indexOf("[") == title.indexOf("]") - titleTagLength + 1))
			title = title.substring(title.indexOf("]") + 1);


		titleView.setText(title);
		titleView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/BKOODB.TTF"));
		titleView.setTextSize(20f);
	}

	private void showGotoUrlLayout() {
		videoLayout.setVisibility(View.GONE);
		gotoUrlLayout.setVisibility(View.VISIBLE);
	}

	final void showVideoLayout(){
		videoLayout.setVisibility(View.VISIBLE);
		gotoUrlLayout.setVisibility(View.GONE);
	}

	private void setupExtraImage() {
		extraImageLayout = findViewById(ResourceIdResolver.getResourceId(this, "id", "extra_image_layout"));
		webView = findViewById(ResourceIdResolver.getResourceId(this, "id", "web_view"));
		// The {{show_web_view}} marker inside actionUrl chooses a web view over the static image,
		// and it is removed before the URL is loaded.
		if(actionUrl != null && actionUrl.contains("{{show_web_view}}")) {
			webView.setVisibility(View.VISIBLE);
			setupWebView();
			extraImageLayout.setVisibility(View.GONE);
			String url = actionUrl.replace("{{show_web_view}}","");
			webView.loadUrl(url);
		}
		else {
			extraImageView = findViewById(ResourceIdResolver.getResourceId(this, "id", "image"));
			closeButton = findViewById(ResourceIdResolver.getResourceId(this, "id", "close"));
			UiProvider.getInstance(this).showLogo(imageUrl, extraImageView);
			extraImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (actionUrl != null)
						UiProvider.getInstance(ShowVideoPage.this).handleActionOnClick(actionUrl, suggestion, ShowVideoPage.this, extraParam, finishedBefore, true);
					else
						finish();
				}
			});
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(finishedBefore)
						finish();
					else
						showVideoLayout();
				}
			});
		}
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);

		// Exposes a WebViewDefaultInterface to page scripts as "JSInterface", so it needs
		// JavaScript enabled first.
		webView.addJavascriptInterface(new WebViewDefaultInterface(this), "JSInterface");
		webView.setWebViewClient(new ActivityWebViewClient(this));
	}

	private void parseActionOnClick() {
		String actionOnClick = suggestion.getActionOnClick();
		// The expected form is "PlayVideo:::V:::#:::I:::#:::A:::#:::E", with an optional
		// "{{disable_back}}" anywhere in it. String.split drops trailing empty pieces, so
		// "V:::#::::::#:::" gives only ["V"], leaving imageUrl and actionUrl null.
		String replacedActionOnClick = actionOnClick.replace("PlayVideo:::", "");
		if(replacedActionOnClick.contains("{{disable_back}}")) {
			backDisabled = true;
			replacedActionOnClick = replacedActionOnClick.replace("{{disable_back}}", "");
		}
		String[] splitedUrls = replacedActionOnClick.split(":::#:::");
		if (splitedUrls.length >= 3) {
			videoUrl = splitedUrls[0];
			// An empty image or action piece is stored as null, which makes finishIfDone finish
			// instead of showing the follow-up layout.
			imageUrl = splitedUrls[1].length() == 0 ? null : splitedUrls[1];
			actionUrl = splitedUrls[2].length() == 0 ? null : splitedUrls[2];
		} else {
			videoUrl = splitedUrls[0];
		}
		if(splitedUrls.length > 3) {
			extraParam = splitedUrls[3].length() == 0 ? null : splitedUrls[3];
		}
	}

	private void setupListeners(Bundle savedInstanceState) {
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loaded = true;
				timeoutHandler.removeCallbacks(timeoutRunnable);
				donutProgress.setVisibility(View.GONE);
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoPartDone = true;
				// The savedInstanceState captured here lets a videoPartDone saved before
				// recreation still trigger handleCompletion.
				finishIfDone(savedInstanceState);
			}
		});
		videoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ignore clicks until the video is loaded
				if (!loaded)
					return;
				if (videoView.isPlaying()) {
					videoView.pause();
					showBackground();
				}
				else {
					hideBackground();
					videoView.start();
				}
			}
		});

		// Playback uses a volume saved by SuggestionManager; a saved value of 0 or less leaves the
		// device volume untouched.
		restoreVolume = SuggestionManager.getInstance(this).getSavedVolume();
		if(restoreVolume > 0) {
			setVolume(restoreVolume);
		}

		soundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int volume = getVolume();
				// This changes the device's music stream volume. For example, at 7 a tap stores 7
				// and mutes, and the next tap sets it back to 7.
				if(volume > 0) {
					restoreVolume = volume;
					setVolume(0);
				}
				else {
					setVolume(restoreVolume);
				}
			}
		});
		restartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pausing and seeking to 0 before start restarts playback from the beginning,
				// whether the video was playing or paused.
				videoView.pause();
				videoView.seekTo(0);
				videoView.start();
			}
		});

		instantDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The video is counted as done without being watched, so finishIfDone may still
				// award the completion if the video is loaded.
				videoPartDone = true;
				finishIfDone(savedInstanceState);
			}
		});
	}

	private void setVolume(int volume) {
		// The icon follows the requested level, and then the device music stream is set to it with
		// no UI flags.
		if(volume > 0)
			soundButton.setImageResource(ResourceIdResolver.getResourceId(this, "drawable", "sound_on"));
		else
			soundButton.setImageResource(ResourceIdResolver.getResourceId(this, "drawable", "sound_off"));
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	final int getVolume() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	private void setVideoPath(String videoFilePath) {
		videoView.setVideoURI(Uri.parse(videoFilePath));
	}

	final void postSuggestion(String callToActionId, final String developerAppId, final String suggestionId) {
		Map<String, String> params = new HashMap<>();
		params.put("callToActionId", callToActionId);
		params.put("developerAppId", developerAppId);
		params.put("suggestionId", suggestionId);

		// Sends the three ids to the completion URL as a POST body; both callbacks are empty, so
		// the result is not acted on.
		HttpConnection connection = new HttpConnection(ServerConfig.getCompletionUrl(), params, "POST_BODY", this) {
			@Override
			public void onFailure(int status, String response) {
				// the completion report is best-effort; nothing to recover here
			}

			@Override
			public void onSuccess(int status, String response) {
			}
		};
		HttpConnectionHelper
				.getInstance()
				.makeHttpConnection(connection, this);
	}

	final void scheduleStart() {
		try {
			delayHandler = new Handler();
			startRunnable = new Runnable() {
				@Override
				public void run() {
					// Each run adds one to the progress and, while it stays at or below 100, posts
					// the next run 100 ms later; from 0 that is 101 runs, about 10 seconds.
					++donutProgress.progress;
					if(donutProgress.progress <= 100)
						scheduleStart();
					else {
						// With no suggestion image the video just starts; otherwise the page
						// switches to a click-to-play image and counts as loaded.
						if (suggestion.getImageUrl() == null) {
							videoView.start();
						} else {
							loaded = true;
							UiProvider.getInstance(ShowVideoPage.this).showLogo(suggestion.getImageUrl(), extraImageView);
							donutProgress.setVisibility(View.GONE);
							videoLayout.setVisibility(View.GONE);
							findViewById(ResourceIdResolver.getResourceId(ShowVideoPage.this, "id", "click_to_play_image")).setVisibility(View.VISIBLE);
						}
					}
				}
			};
			delayHandler.postDelayed(startRunnable, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void finishIfDone(Bundle savedInstanceState) {
		if(loaded) {
			finishedBefore = true;
			// Either the live flag or the one saved in the bundle lets the completion be handled;
			// the back dialog is closed first so it cannot act on a finished page.
			if (videoPartDone || (savedInstanceState != null && savedInstanceState.containsKey("isVideoPartDone") && savedInstanceState.getBoolean("isVideoPartDone"))) {
				if (backDialog != null && backDialog.isShowing()) {
					try {
						backDialog.dismiss();
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				}
				handleCompletion();
			}
			// This reads actionUrl after handleCompletion, which may have replaced it with a
			// follow-up link.
			if (imageUrl == null || actionUrl == null)
				finish();
			else
				showGotoUrlLayout();
		}
		else
			finish();
	}

	private void startTimeout() {
		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				// Fires 5 seconds after onCreate unless onPrepared or onStop removed it first; if
				// no completion has been handled yet, it shows a toast and closes the page.
				if(!finishedBefore) {
					loaded = true;
					donutProgress.setVisibility(View.GONE);
					UiProvider.getInstance(ShowVideoPage.this).showToast(ResourceIdResolver.getResourceId(ShowVideoPage.this, "string", "could_not_load_video_completely"), ShowVideoPage.this);
					finish();
				}
			}
		};
		timeoutHandler = new Handler();
		timeoutHandler.postDelayed(timeoutRunnable, 5000);
	}

	final void showBackground() {
		// INVISIBLE keeps the player's space in the layout while the paused background shows.
		playerBackgroundLayout.setVisibility(View.VISIBLE);
		playerLayout.setVisibility(View.INVISIBLE);
	}

	final void hideBackground() {
		playerBackgroundLayout.setVisibility(View.GONE);
		playerLayout.setVisibility(View.VISIBLE);
	}


	final void handleCompletion() {
		String strategy = suggestion.getCompletionStrategy();
		// Apart from "AskServer", the strategy is split on spaces: [0] action, [1] link, [2]
		// callToActionId, [3] developerAppId, [4] suggestionId. For example "Telegram-Follow::: L
		// 12 34 56" fills the template with developerAppId=34, callToActionId=12, suggestionId=56
		// and link=L.
		if (!strategy.equals("AskServer")) {
			String[] splitedStrategy = strategy.split(" ");
			String actionName = splitedStrategy[0];
			if(actionName.equals("VideoPlayedOrInstantLinkClicked")) {
				SuggestionManager.getInstance(this).markSuggestionDone(suggestion.getSuggestionId().toString());
			}
			else {
				actionUrl = linkTemplate;
				actionUrl = actionUrl.replace("{developerAppId}", splitedStrategy[3]);
				actionUrl = actionUrl.replace("{callToActionId}", splitedStrategy[2]);
				actionUrl = actionUrl.replace("{suggestionId}", splitedStrategy[4]);

				if(actionName.equals("Instagram-Follow:::"))
					actionUrl = splitedStrategy[1] + "{{show_web_view}}";
				else if(actionName.equals("Telegram-Follow:::")) {
					actionUrl = actionUrl.replace("{link}", splitedStrategy[1]);
					telegramFollow = true;
				}
				else if(actionName.equals("CheckPackageExists:::")) {
					// Here token [1] holds "link:::package". The package is queued for a later
					// check under this suggestion id, and the link goes into the template.
					String[] linkAndPackageName = splitedStrategy[1].split(":::");
					String link = linkAndPackageName[0];
					String packageName = linkAndPackageName[1];
					SuggestionManager.getInstance(this).addPendingPackageCheck(suggestion.getSuggestionId().toString(), packageName);
					actionUrl = actionUrl.replace("{link}", link);
				}
			}
		}
		else
			SuggestionManager.getInstance(this).markSuggestionDone(suggestion.getSuggestionId().toString());
		videoPartDone = true;
	}
}
