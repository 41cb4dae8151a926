// Stand-in for MaterialShowcaseView: shows its steps one after another, each once per singleUse
// id; a step counts as shown when it is dismissed.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    /**
     * Only the delay of this config is used here, while the library's config also sets colours and
     * shapes.
     */
    private ShowcaseConfig config = new ShowcaseConfig();
    private String singleUseId;

    public MaterialShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    public void singleUse(String id) {
        singleUseId = id;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
    }

    public void start() {
        showStep(PrefsManager.getShownSteps(activity, singleUseId));
    }

    private void showStep(int step) {
        if (step < items.size() && !activity.isFinishing()) {
            items.get(step).show(activity, config.getDelay(), () -> {
                PrefsManager.setShownSteps(activity, singleUseId, step + 1);
                showStep(step + 1);
            });
        }
    }
}
