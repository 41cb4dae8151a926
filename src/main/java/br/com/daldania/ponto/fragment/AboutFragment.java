/*
 * Builds an information screen whose buttons open the store listing, a share chooser, two social
 * pages and two legal pages, each in an outside app through ACTION_VIEW intents. onCreateView
 * inflates the layout, binds the views, routes every click to onClick, and fills in the footer and
 * button icons. onClick dispatches by comparing the clicked view against each bound field. Each
 * action, and the seventh developer tap, records an analytics event through
 * MainApplication.sendEvent, and the rate and social actions also switch off a matching prompt in
 * Settings. Seven taps on the developer text reset onboarding state and restart at
 * WelcomeActivity.
 */
package br.com.daldania.ponto.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.WelcomeActivity;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.util.ImageViewUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.ToastUtil;
import br.com.daldania.ponto.util.Utility;

import uk.co.deanwild.materialshowcaseview.PrefsManager;

public class AboutFragment extends TrackerFragment implements View.OnClickListener
{
	private View rootView;
	private TextView developerText;
	private TextView mailtoText;
	private Button rateButton;
	private Button shareButton;
	private Button facebookButton;
	private Button instagramButton;
	private Button termsButton;
	private Button privacyButton;
	/**
	 * Taps on the developer text since the view was last created; setupContent puts it back to
	 * zero.
	 */
	private int easterEggClicks;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_about, container, false);

		// Views must be bound before the listeners and content steps use them.
		bindViews();
		setListeners();
		setupContent();

		return rootView;
	}

	@Override
	public String getScreenName()
	{
		// Matches the source tag this fragment passes to sendEvent.
		return "About";
	}

	private void bindViews()
	{
		developerText   = rootView.findViewById(R.id.txvDeveloper);
		mailtoText      = rootView.findViewById(R.id.txvMailto);
		rateButton      = rootView.findViewById(R.id.btnRate);
		shareButton     = rootView.findViewById(R.id.btnShare);
		facebookButton  = rootView.findViewById(R.id.btnFacebook);
		instagramButton = rootView.findViewById(R.id.btnInstagram);
		termsButton     = rootView.findViewById(R.id.btnTermsOfUse);
		privacyButton   = rootView.findViewById(R.id.btnPrivacyPolicy);
	}

	private void setupContent()
	{
		easterEggClicks = 0;

		// The footer text is HTML; LinkMovementMethod makes the links inside it respond to taps.
		mailtoText.setMovementMethod(LinkMovementMethod.getInstance());
		mailtoText.setText(Html.fromHtml(getString(R.string.aboutFooter)));

		// Each button gets one drawable id, with zero for the three other positions passed to
		// ImageViewUtil.
		ImageViewUtil.setCompoundDrawables(mActivity, rateButton, R.drawable.ic_menu_rate, 0, 0, 0);
		ImageViewUtil.setCompoundDrawables(mActivity, shareButton, R.drawable.ic_menu_share, 0, 0, 0);
		ImageViewUtil.setCompoundDrawables(mActivity, facebookButton, R.drawable.ic_menu_facebook, 0, 0, 0);
		ImageViewUtil.setCompoundDrawables(mActivity, instagramButton, R.drawable.ic_menu_instagram, 0, 0, 0);
		ImageViewUtil.setCompoundDrawables(mActivity, termsButton, R.drawable.ic_menu_open, 0, 0, 0);
		ImageViewUtil.setCompoundDrawables(mActivity, privacyButton, R.drawable.ic_menu_open, 0, 0, 0);
	}

	private void openFacebook()
	{
		try
		{
			// Tries the native app first through its own URI scheme; if no installed app handles
			// it, startActivity throws ActivityNotFoundException and the web page opens instead.
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000000")));
		}
		catch (ActivityNotFoundException anfe)
		{
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp")));
		}

		// Runs after either path, so the like prompt is switched off as soon as the user tries to
		// open the page.
		Settings.setLikeDialogEnabled(false);

		MainApplication.sendEvent("Facebook", "About", Utility.getLogTime());
	}

	private void openInstagram()
	{
		try
		{
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("instagram://user?username=exampleapp")));
		}
		catch (ActivityNotFoundException anfe)
		{
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/exampleapp")));
		}

		Settings.setLikeDialogEnabled(false);

		MainApplication.sendEvent("Instagram", "About", Utility.getLogTime());
	}

	private void openPrivacyPolicy()
	{
		this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/politica-de-privacidade")));

		MainApplication.sendEvent("PrivacyPolicy", "About", Utility.getLogTime());
	}

	private void openTermsOfUse()
	{
		this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/termos-de-uso")));

		MainApplication.sendEvent("TermsOfUse", "About", Utility.getLogTime());
	}

	private void openRateStore()
	{
		try
		{
			// The store URI is built from this app's package name; the web listing for the same id
			// is the fallback when no store app handles it.
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName())));
		}
		catch (ActivityNotFoundException e)
		{
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mActivity.getPackageName())));
		}

		// The rate prompt is switched off once the user has opened the listing.
		Settings.setRateDialogEnabled(false);

		MainApplication.sendEvent("Rate", "About", Utility.getLogTime());
	}

	private void setListeners()
	{
		developerText.setOnClickListener(this);
		rateButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		instagramButton.setOnClickListener(this);
		termsButton.setOnClickListener(this);
		privacyButton.setOnClickListener(this);
	}

	/**
	 * Static so other screens can share too; source tags the analytics event with where the share
	 * began.
	 */
	public static void share(Context context, String source)
	{
		try
		{
			Intent intentShare = new Intent();
			intentShare.setAction(Intent.ACTION_SEND);
			intentShare.setType("text/plain");
			intentShare.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.shareSubject));
			intentShare.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.shareText));
			// The chooser offers any app that accepts plain text; if none can be started, the
			// catch shows a long red toast and no event is sent.
			context.startActivity(Intent.createChooser(intentShare, context.getResources().getText(R.string.share)));

			MainApplication.sendEvent("Share", source, Utility.getLogTime());
		}
		catch (android.content.ActivityNotFoundException ex)
		{
			ToastUtil.show(context, context.getString(R.string.shareNoApp), R.drawable.ic_cancel, R.color.red, Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Views are matched by identity against the bound fields; any other view is ignored.
		if (v == developerText)
		{
			easterEggClicks++;

			// Fires only on exactly the seventh tap; the activity is finished right after, and a
			// newly created view starts the count at zero again.
			if (easterEggClicks == 7)
			{
				MainApplication.sendEvent("EasterEgg", "About", Utility.getLogTime());

				// Reset todos os dialogs
				PrefsManager.resetAll(mActivity);
				// The language prompt is re-enabled and hidden storage turned off, alongside the
				// showcase reset, before the welcome flow restarts.
				Settings.setLanguageDialogEnabled(true);

				Settings.setHiddenStorageEnabled(false);

				Intent intent = new Intent(mActivity, WelcomeActivity.class);
				mActivity.startActivity(intent);
				// Finishing removes the current activity, so the welcome screen is not stacked on
				// top of it.
				mActivity.finish();
			}
		}
		else if (v == rateButton)
		{
			openRateStore();
		}
		else if (v == shareButton)
		{
			share(mActivity, "About");
		}
		else if (v == facebookButton)
		{
			openFacebook();
		}
		else if (v == instagramButton)
		{
			openInstagram();
		}
		else if (v == termsButton)
		{
			openTermsOfUse();
		}
		else if (v == privacyButton)
		{
			openPrivacyPolicy();
		}
	}
}
