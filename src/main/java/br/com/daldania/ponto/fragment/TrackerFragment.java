package br.com.daldania.ponto.fragment;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.app.MainApplication;

/**
 * Base for the drawer screens. It keeps the host MainActivity while attached and reports the
 * screen name to the trackers on each resume.
 */
public abstract class TrackerFragment extends Fragment {

    protected MainActivity mActivity;

    public abstract String getScreenName();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Background tasks null-check mActivity, so a detached screen stops touching the activity.
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication.setScreenName(getScreenName());
    }

}
