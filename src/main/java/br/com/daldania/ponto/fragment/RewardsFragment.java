/*
 * Shows the user's reward points and a button that loads and plays a rewarded video ad, so users
 * who have bought nothing can earn a point, with a cooldown stored in Settings. refreshState picks
 * the button's text and enabled state from the purchase status, the cached ad, the cooldown end
 * time, the point count and Wi-Fi, and starts an ad load when all of these allow it. While a
 * cooldown runs, the fragment posts itself to a Handler, so run calls refreshState every second
 * until onStop clears tickerActive. The ad, the load flag and the pending next time are static and
 * outlive the view, so callbacks check isAdded before touching it.
 */
package br.com.daldania.ponto.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.task.NotificationTask;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.RewardsUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.Utility;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardsFragment extends TrackerFragment implements Runnable, View.OnClickListener {

	/**
	 * Guards adLoading and the ad so only one load is in flight, even across fragment instances.
	 */
	private static final Object adLock = new Object();
	private static boolean adLoading;
	private static RewardedAd rewardedAd;
	// Next rewards time to apply once the ad is shown; -1 means no reward is granted
	private static long nextTimeAfterAd;

	private View rootView;
	private Handler handler;
	/**
	 * True while the one-second refresh loop is scheduled; clearing it stops run from reposting
	 * itself.
	 */
	private boolean tickerActive;
	private TextView pointsText;
	private Button rewardButton;
	private int blackColor, whiteColor;

	private void initHandlerAndColors() {
		handler = new Handler();
		blackColor = ContextCompat.getColor(mActivity, R.color.black);
		whiteColor = ContextCompat.getColor(mActivity, R.color.white);
	}

	private void bindViews() {
		pointsText = rootView.findViewById(R.id.txvRewardsPoints);
		rewardButton = rootView.findViewById(R.id.btnRewardedVideo);
	}

	private void updatePointsText() {
		pointsText.setText(String.valueOf(Settings.getRewardsPoints()));
	}

	private void refreshState() {
		if (mActivity.wasNotPurchasedAnything()) {
			if (rewardedAd == null) {
				long nextTime = Settings.getRewardsNextTime();
				long remainingTime = (nextTime - System.currentTimeMillis());
				// Past six hours (21600000 ms) remaining, each new largest remaining time is
				// logged once. Anything beyond seven days is clamped by rewriting the stored next
				// time and rescheduling the notification.
				if (remainingTime > 21600000L) {
					if (remainingTime > Settings.getRewardsLastBigRemainingTime()) {
						Settings.setRewardsLastBigRemainingTime(remainingTime);
						MainApplication.sendEvent("Rewards", "Big Remaining Time", DateUtil.toStringTime((int) (remainingTime / 1000)));
					}
					// Never wait more than seven days
					if (remainingTime > 604800000L) {
						remainingTime = 604800000L;
						Settings.setRewardsNextTime(System.currentTimeMillis() + remainingTime);
						new NotificationTask(mActivity).executeSafe();
					}
				}

				// A next time of 0 means none is stored, and a negative remaining time means the
				// cooldown has ended; either case offers a video unless 10 points are already
				// held. Example: a next time 5 s ahead gives remainingTime 5000, so the else
				// branch shows a 5-second countdown.
				if (nextTime == 0 || remainingTime < 0) {
					Settings.setRewardsLastBigRemainingTime(0);

					if (Settings.getRewardsPoints() < 10) {
						ConnectivityManager connMgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = null;
						if (connMgr != null) {
							networkInfo = connMgr.getActiveNetworkInfo();
						}
						if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
							// No cooldown is running while an ad loads, so the countdown loop is
							// stopped.
							tickerActive = false;
							setButtonState(getString(R.string.loading), false);
							synchronized (adLock) {
								try {
									// If a load is already running, the button keeps the loading
									// text until that load's callback updates it.
									if (!adLoading) {
										adLoading = true;

										FullScreenContentCallback fullScreenContentCallback =
												new FullScreenContentCallback() {
													@Override
													public void onAdDismissedFullScreenContent() {
														rewardedAd = null;
														if (isAdded()) {
															refreshState();
														}
													}

													@Override
													public void onAdShowedFullScreenContent() {
														MainApplication.sendEvent("Rewards", "Showed Full Screen Content", Utility.getLogTime());

														// Rechecks the cooldown when the ad is shown. Only
														// an expired cooldown schedules the next time six
														// hours ahead; otherwise -1 tells grantReward to
														// give nothing.
														long nextTime = Settings.getRewardsNextTime();
														long remainingTime = (nextTime - System.currentTimeMillis());
														if (nextTime == 0 || remainingTime < 0) {
															nextTimeAfterAd = System.currentTimeMillis() + 21600000L;
														} else {
															nextTimeAfterAd = -1;
															MainApplication.sendEvent("Rewards", "Try Change Time", DateUtil.toStringTime((int) (remainingTime / 1000)));
														}
													}
												};
										RewardedAd.load(mActivity, getString(R.string.video_ad_unit_id),
												new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
													@Override
													public void onAdLoaded(@NonNull RewardedAd ad) {
														// Callbacks can arrive after the fragment is
														// detached, so the button is updated only when
														// isAdded.
														rewardedAd = ad;
														rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);

														synchronized (adLock) {
															adLoading = false;
															if (isAdded()) {
																setButtonState(getString(R.string.viewRewardedVideo), true);
															}
														}
														MainApplication.sendEvent("Rewards", "Loaded", Utility.getLogTime());
													}

													@Override
													public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
														synchronized (adLock) {
															adLoading = false;
															if (isAdded()) {
																setButtonState(getString(R.string.noVideoAvailable), false);
															}
														}
														MainApplication.sendEvent("Rewards", "Failed To Load", "[code: " + loadAdError.getCode() + " / cause: " + loadAdError.getCause() + " / message: " + loadAdError.getMessage() + "]");
													}
												});
									}
								} catch (Exception e) {
									MainApplication.sendException(e);
								}
							}
						} else {
							setButtonState(getString(R.string.onlyWithWiFi), false);
						}
					} else {
						setButtonState(getString(R.string.maximumRewardsPoints), false);
					}
				} else {
					// Starts the loop only once; run keeps reposting it while tickerActive stays
					// true.
					if (!tickerActive) {
						tickerActive = true;
						handler.post(this);
					}

					setButtonState(DateUtil.toStringTime((int) (remainingTime / 1000)), false);
				}
			} else {
				// A loaded ad is kept in the static field, so returning to this screen offers it
				// at once.
				setButtonState(getString(R.string.viewRewardedVideo), true);
			}
		} else {
			setButtonState(getString(R.string.alreadySupportApp), false);
		}
	}

	private void setButtonState(String text, boolean enabled) {
		rewardButton.setEnabled(enabled);
		rewardButton.setText(text);
		rewardButton.setTextColor(enabled ? whiteColor : blackColor);
	}

	private void setButtonListener() {
		rewardButton.setOnClickListener(this);
	}

	private void showRewardedAd() {
		synchronized (adLock) {
			if (rewardedAd != null) {
				// onRewardEarned runs when the user earns the reward;
				// onAdDismissedFullScreenContent later clears the ad and refreshes the button.
				rewardedAd.show(mActivity, this::onRewardEarned);
			}
		}
	}

	private void onRewardEarned(@NonNull RewardItem rewardItem) {
		MainApplication.sendEvent("Rewards", "Rewarded", Utility.getLogTime());

		grantReward();

		String count = String.valueOf(Settings.addRewardsCount());
		MainApplication.sendEvent("Rewards", "Count", count);
	}

	/**
	 * Clears the consumed ad, then, if the show-time check allowed it, adds a point, stores the
	 * new next time and reschedules the notification. Example: 3 points become 4, with the next
	 * time six hours after the ad was shown. When consumeOnePoint(true) returns false, the
	 * incremented count is written back.
	 */
	private void grantReward() {
		rewardedAd = null;

		if (nextTimeAfterAd != -1) {
			int points = Settings.getRewardsPoints() + 1;
			Settings.setRewardsPoints(points);
			Settings.setRewardsNextTime(nextTimeAfterAd);

			if (!RewardsUtil.consumeOnePoint(true)) {
				Settings.setRewardsPoints(points);
			}

			new NotificationTask(mActivity).executeSafe();

			// The stored settings change even when the fragment is detached; only the text update
			// and the activity's ad teardown need it attached.
			if (isAdded()) {
				pointsText.setText(String.valueOf(points));

				mActivity.destroyAdMob();
			}
		}
	}

	@Override
	public android.view.View onCreateView(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup container, @Nullable android.os.Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_rewards, container, false);
		bindViews();
		// The handler must exist before onResume, because refreshState may post to it.
		initHandlerAndColors();
		setButtonListener();
		updatePointsText();

		return rootView;
	}

	@Override
	public void onResume() {
		// Runs on every resume: it rechecks purchase state and cooldown, and restarts the
		// countdown loop that onStop ended.
		refreshState();
		super.onResume();
	}

	@Override
	public void onStop() {
		tickerActive = false;
		super.onStop();
	}

	@Override
	public void run() {
		try {
			// Exceptions are reported instead of thrown, so one failed refresh does not end the
			// loop; it still reposts while tickerActive.
			refreshState();
		} catch (Exception e) {
			MainApplication.sendException(e);
		}
		if (tickerActive) {
			handler.postDelayed(this, 1000);
		}
	}

	@Override
	public String getScreenName() {
		return "Rewards";
	}

	@Override
	public void onClick(View v) {
		if (v == rewardButton) {
			showRewardedAd();
		}
	}
}
