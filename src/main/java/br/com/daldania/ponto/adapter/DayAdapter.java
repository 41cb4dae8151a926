/*
 * Shows one RecyclerView row per day with a balance icon, the date, worked time and balance. Below
 * these is a wrapping flexbox of small views built in code, one per checkpoint followed by one per
 * special checkpoint. onBindViewHolder wires click handlers, has the holder fill the row and then
 * draws selection on the type icon, so selection comes after bind. Clicks resolve the holder's
 * current adapter position and go either to the item listener inherited from
 * RecyclerViewArrayAdapter or to the context-menu listener.
 */
package br.com.daldania.ponto.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.listener.OnContextMenuClickListener;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.Utility;

import com.google.android.flexbox.FlexboxLayout;

import java.util.List;

public class DayAdapter extends RecyclerViewArrayAdapter<Day, DayAdapter.DayViewHolder> {
    /**
     * Null until setOnContextMenuClickListener is called; menu taps are ignored meanwhile.
     */
    private OnContextMenuClickListener contextMenuListener = null;

    public class DayViewHolder extends RecyclerView.ViewHolder {
        private final ImageView typeImage;
        private final TextView dayText;
        private final TextView workedText;
        private final TextView balanceText;
        private final ImageView contextMenuButton;
        private final FlexboxLayout checkpointsLayout;

        public DayViewHolder(View itemView) {
            super(itemView);
            typeImage = itemView.findViewById(R.id.imgType);
            dayText = itemView.findViewById(R.id.txvDay);
            workedText = itemView.findViewById(R.id.txvWorked);
            balanceText = itemView.findViewById(R.id.txvBalance);
            contextMenuButton = itemView.findViewById(R.id.btnContextMenu);
            checkpointsLayout = itemView.findViewById(R.id.layoutCheckpoints);
        }

        @SuppressLint("SetTextI18n")
        private LinearLayout createCheckpointView(Checkpoint checkpoint) {
            // Builds a horizontal chip from a 12dp icon, green for input and red for output, and a
            // 12sp label. The icon has a 2dp gap to the text and is moved 3dp down from the top.
            // Padding is 4dp on the left, top and right and 0 at the bottom.
            LinearLayout.LayoutParams params;
            LinearLayout layout = new LinearLayout(getContext());
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
            layout.setPadding(Utility.dpToPixel(4), Utility.dpToPixel(4), Utility.dpToPixel(4), 0);

            ImageView imageCheckpoint = new ImageView(getContext());
            params = new LinearLayout.LayoutParams(Utility.dpToPixel(12), Utility.dpToPixel(12));
            params.rightMargin = Utility.dpToPixel(2);
            params.topMargin = Utility.dpToPixel(3);
            params.gravity = Gravity.TOP;
            imageCheckpoint.setLayoutParams(params);
            imageCheckpoint.setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), checkpoint.isInput() ? R.drawable.ic_input : R.drawable.ic_output, null));
            ImageViewCompat.setImageTintList(imageCheckpoint, ColorStateList.valueOf(ContextCompat.getColor(getContext(), checkpoint.isInput() ? R.color.green : R.color.red)));

            layout.addView(imageCheckpoint);

            TextView txvTime = new TextView(getContext());
            txvTime.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            txvTime.setTextSize(12f);
            // The description is used only when the month setting allows it, and goes on its own
            // line only if it is not blank. The superscript plus-one marks a day-shift checkpoint.
            // For example, a day-shift checkpoint at 01:30 with the description Late reads
            // 01:30⁺¹, with Late on the next line.
            String description = Settings.isMonthShowDescription() ? checkpoint.getDescription() : "";
            txvTime.setText(checkpoint.getDate(DateUtil.CustomStyle.HHMM)
                    + (checkpoint.isDayShift() ? "\u207a\u00b9" : "")
                    + (description != null && description.trim().length() > 0 ? "\n" + description : ""));

            layout.addView(txvTime);

            return layout;
        }

        @SuppressLint("SetTextI18n")
        private LinearLayout createSpecialCheckpointView(SpecialCheckpoint checkpoint) {
            // Same chip layout as createCheckpointView. The icon comes from the special checkpoint
            // and is left untinted, and the label is its title string resource instead of a time.
            LinearLayout.LayoutParams params;
            LinearLayout layout = new LinearLayout(getContext());
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
            layout.setPadding(Utility.dpToPixel(4), Utility.dpToPixel(4), Utility.dpToPixel(4), 0);

            ImageView imageCheckpoint = new ImageView(getContext());
            params = new LinearLayout.LayoutParams(Utility.dpToPixel(12), Utility.dpToPixel(12));
            params.rightMargin = Utility.dpToPixel(2);
            params.topMargin = Utility.dpToPixel(3);
            params.gravity = Gravity.TOP;
            imageCheckpoint.setLayoutParams(params);
            imageCheckpoint.setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), checkpoint.getTypeIcon(), null));

            layout.addView(imageCheckpoint);

            TextView txvDescription = new TextView(getContext());
            txvDescription.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            txvDescription.setTextSize(12f);
            String description = Settings.isMonthShowDescription() ? checkpoint.getDescription() : "";
            txvDescription.setText(getContext().getResources().getString(checkpoint.getTypeTitle())
                    + (description != null && description.trim().length() > 0 ? "\n" + description : ""));

            layout.addView(txvDescription);

            return layout;
        }

        public void bind(Day item) {
            // One balance value drives both icon and color. A zero balance counts as non-negative
            // and gets the green positive icon.
            int balance = item.getBalance(true);
            typeImage.setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), balance >= 0 ? R.drawable.ic_positive : R.drawable.ic_negative, null));
            ImageViewCompat.setImageTintList(typeImage, ColorStateList.valueOf(ContextCompat.getColor(getContext(), balance >= 0 ? R.color.green : R.color.red)));
            dayText.setText(item.getDate(DateUtil.CustomStyle.EEE_DDMMMYYY));
            workedText.setText(item.getWorkedString(true));
            balanceText.setText(item.getBalanceString(true, true));

            // The flexbox is emptied first because the recycled holder would otherwise keep the
            // previous day's chips. Ordinary checkpoints are added before special ones, so they
            // come first in the strip.
            checkpointsLayout.removeAllViews();
            for (Checkpoint checkpoint : item.getCheckpoints())
                checkpointsLayout.addView(createCheckpointView(checkpoint));
            for (SpecialCheckpoint checkpoint : item.getSpecialCheckpoints())
                checkpointsLayout.addView(createSpecialCheckpointView(checkpoint));
        }
    }

    public DayAdapter(Context context, List<Day> items) {
        super(context, items);
    }

    public void setOnContextMenuClickListener(OnContextMenuClickListener listener) {
        contextMenuListener = listener;
    }

    private void handleItemClick(DayViewHolder holder, View view) {
        // The position is taken at click time so it follows moves. NO_POSITION, seen while the
        // item is removed or an update awaits layout, is ignored.
        int position = holder.getAdapterPosition();
        if (getOnItemClickListener() != null && position != RecyclerView.NO_POSITION)
            getOnItemClickListener().onItemLongClick(view, position);
    }

    private boolean handleItemLongClick(DayViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        // Returning true consumes the long press; false leaves it to the view's normal handling.
        if (getOnItemClickListener() != null && position != RecyclerView.NO_POSITION) {
            getOnItemClickListener().onItemLongClick(view, position);
            return true;
        }
        return false;
    }

    private void handleContextMenuClick(DayViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        // Menu taps use the separate context-menu listener and are dropped while it is null.
        if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
            contextMenuListener.onContextMenuClick(view, position);
        }
    }

    private boolean handleContextMenuLongClick(DayViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (getOnItemClickListener() != null && position != RecyclerView.NO_POSITION) {
            getOnItemClickListener().onItemLongClick(view, position);
            return true;
        }
        return false;
    }

    @NonNull
    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row is inflated without attaching, since RecyclerView adds it itself. The parent is
        // still passed so layout params resolve.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_day, viewGroup, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Handlers are replaced on each bind and capture only the holder, so they act on the day
        // the holder shows when tapped.
        holder.typeImage.setOnClickListener(view -> handleItemClick(holder, view));
        holder.typeImage.setOnLongClickListener(view -> handleItemLongClick(holder, view));

        holder.contextMenuButton.setOnClickListener(view -> handleContextMenuClick(holder, view));
        holder.contextMenuButton.setOnLongClickListener(view -> handleContextMenuLongClick(holder, view));

        holder.bind(getItem(position));

        // Selection is drawn after bind because it replaces the balance icon with a white ok icon
        // on a checked background. Unselected rows get the plain background back and keep the
        // balance icon.
        if (isSelected(position)) {
            holder.typeImage.setBackgroundResource(R.drawable.rounded_checked);
            holder.typeImage.setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_ok, null));
            ImageViewCompat.setImageTintList(holder.typeImage, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));
        } else
            holder.typeImage.setBackgroundResource(R.drawable.rounded);

        // The menu button is hidden on every row while any day is selected.
        holder.contextMenuButton.setVisibility(getSelectedItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
