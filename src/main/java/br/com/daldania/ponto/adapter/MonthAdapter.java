/*
 * Lists months in a RecyclerView. Each row shows a coloured positive or negative balance icon, the
 * month name, worked time, balance and up to four markers taken from the month's details.
 * Selection and row clicks come from RecyclerViewArrayAdapter, and this class adds handlers on the
 * type icon and on a context-menu button. A tap or long press on the type icon, and a long press
 * on the button, are all forwarded to onItemLongClick of the item listener, while a tap on the
 * button goes to the OnContextMenuClickListener. When a row is selected, its type icon is
 * overwritten with a white check mark after bind runs.
 */
package br.com.daldania.ponto.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.listener.OnContextMenuClickListener;
import br.com.daldania.ponto.model.Month;
import br.com.daldania.ponto.model.MonthDetails;
import br.com.daldania.ponto.util.DateUtil;

import java.util.List;

public class MonthAdapter
    extends RecyclerViewArrayAdapter<Month, MonthAdapter.MonthViewHolder> {
    /**
     * Receives taps on the context-menu button. While null, those taps are ignored.
     */
    private OnContextMenuClickListener contextMenuListener;

    public MonthAdapter(Context context, List<Month> months) {
        super(context, months);
    }

    /**
     * Handles a plain tap on the type icon but reports it through onItemLongClick, so tapping the
     * icon does what long-pressing the row does.
     */
    private void notifyItemTapLongClick(MonthViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (getOnItemClickListener() != null && (position != RecyclerView.NO_POSITION))
            getOnItemClickListener().onItemLongClick(view, position);
    }

    /**
     * Handles a long press on the type icon. Returning true consumes it, so the view does not also
     * treat it as a tap.
     */
    private boolean notifyItemLongClick(MonthViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (getOnItemClickListener() != null && (position != RecyclerView.NO_POSITION)) {
            getOnItemClickListener().onItemLongClick(view, position);
            return true;
        }
        return false;
    }

    private void notifyContextMenuClick(MonthViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (contextMenuListener != null && (position != RecyclerView.NO_POSITION))
            contextMenuListener.onContextMenuClick(view, position);
    }

    /**
     * Same forwarding as notifyItemLongClick, but attached to the context-menu button instead of
     * the type icon.
     */
    private boolean notifyMenuButtonLongClick(MonthViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (getOnItemClickListener() != null && (position != RecyclerView.NO_POSITION)) {
            getOnItemClickListener().onItemLongClick(view, position);
            return true;
        }
        return false;
    }

    public void setOnContextMenuClickListener(OnContextMenuClickListener listener) {
        contextMenuListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull MonthViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Handlers are set on every bind because a recycled holder still carries the listeners
        // from its previous item.
        holder.typeIcon.setOnClickListener(v -> notifyItemTapLongClick(holder, v));

        holder.typeIcon.setOnLongClickListener(v -> notifyItemLongClick(holder, v));

        holder.contextMenuButton.setOnClickListener(v -> notifyContextMenuClick(holder, v));
        holder.contextMenuButton.setOnLongClickListener(v -> notifyMenuButtonLongClick(holder, v));

        // bind has to run first, because it sets the balance icon and tint. The selected branch
        // then overwrites both with the check mark and white tint. The unselected branch only
        // restores the background, since bind has already restored the icon and tint.
        holder.bind(getItem(position));
        if (isSelected(position)) {
            holder.typeIcon.setBackgroundResource(R.drawable.rounded_checked);
            holder.typeIcon.setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_ok, null));
            ImageViewCompat.setImageTintList(holder.typeIcon
                , ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));
        } else {
            holder.typeIcon.setBackgroundResource(R.drawable.rounded);
        }
        // The menu button is hidden while anything is selected. toggleSelection rebinds all rows
        // when the selection count leaves or reaches zero, so every row follows.
        holder.contextMenuButton.setVisibility(getSelectedItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    @NonNull
    public MonthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_month, parent, false);

        return new MonthViewHolder(view);
    }

    public class MonthViewHolder extends RecyclerView.ViewHolder {
        private final ImageView typeIcon;
        private final TextView dayLabel;
        private final TextView workedLabel;
        private final TextView balanceLabel;
        private final ImageView contextMenuButton;

        private final ImageView inputIcon;
        private final ImageView outputOnIcon;
        private final ImageView outputOffIcon;
        private final ImageView justifiedAbsenceIcon;
        private final ImageView unjustifiedAbsenceIcon;
        private final ImageView holidayIcon;
        private final ImageView offWorkIcon;
        private final ImageView vacationIcon;
        private final ImageView extraIcon;
        private final ImageView moreIcon;
        /**
         * Number of marker slots used in the current bind. It is reset to zero at the start of
         * each bind.
         */
        private int shownIconCount;
        /**
         * The most recent icon made visible through showIcon. It is the one hidden again once the
         * limit is passed.
         */
        private ImageView lastShownIcon;

        public MonthViewHolder(View itemVw) {
            super(itemVw);
            typeIcon = itemVw.findViewById(R.id.imgType);
            dayLabel = itemVw.findViewById(R.id.txvDay);
            workedLabel = itemVw.findViewById(R.id.txvWorked);
            balanceLabel = itemVw.findViewById(R.id.txvBalance);
            contextMenuButton = itemVw.findViewById(R.id.btnContextMenu);
            inputIcon = itemVw.findViewById(R.id.imgInput);
            outputOnIcon = itemVw.findViewById(R.id.imgOutputOn);
            outputOffIcon = itemVw.findViewById(R.id.imgOutputOff);
            justifiedAbsenceIcon = itemVw.findViewById(R.id.imgJustifiedAbsence);
            unjustifiedAbsenceIcon = itemVw.findViewById(R.id.imgUnjustifiedAbsence);
            holidayIcon = itemVw.findViewById(R.id.imgHoliday);
            offWorkIcon = itemVw.findViewById(R.id.imgOffWork);
            vacationIcon = itemVw.findViewById(R.id.imgVacation);
            extraIcon = itemVw.findViewById(R.id.imgExtra);
            moreIcon = itemVw.findViewById(R.id.imgMore);
        }

        // Shows up to four icons; beyond that the last one is replaced by the "more" icon
        private void showIcon(ImageView icon) {
            // Worked example: input with output takes two slots, a justified absence makes three
            // and an unjustified absence four. A holiday then finds the count at four, so it hides
            // the unjustified-absence icon and shows the more icon, leaving input, output,
            // justified absence and more. The holiday icon itself never appears, and later calls
            // hide the same icon again while the count stays at four.
            if (shownIconCount < 4) {
                lastShownIcon = icon;
                icon.setVisibility(View.VISIBLE);
                shownIconCount++;
            } else {
                lastShownIcon.setVisibility(View.GONE);
                moreIcon.setVisibility(View.VISIBLE);
            }
        }

        public void bind(Month month) {
            // The sign of the balance picks both the icon and its colour. Zero counts as positive.
            final int balance = month.getBalance(true);
            typeIcon.setImageDrawable(VectorDrawableCompat.create(getContext().getResources()
                , balance >= 0 ? R.drawable.ic_positive : R.drawable.ic_negative, null));
            ImageViewCompat.setImageTintList(typeIcon
                , ColorStateList.valueOf(ContextCompat.getColor(getContext()
                    , balance >= 0 ? R.color.green : R.color.red)));

            dayLabel.setText(month.getDate(DateUtil.CustomStyle.MMMMYYYY));

            workedLabel.setText(month.getWorkedString(true));
            balanceLabel.setText(month.getBalanceString(true, true));

            // Every marker is hidden and the counter reset before anything is shown, because a
            // recycled holder may still display the previous month's markers.
            inputIcon.setVisibility(View.GONE);
            outputOnIcon.setVisibility(View.GONE);
            outputOffIcon.setVisibility(View.GONE);
            justifiedAbsenceIcon.setVisibility(View.GONE);
            unjustifiedAbsenceIcon.setVisibility(View.GONE);
            holidayIcon.setVisibility(View.GONE);
            offWorkIcon.setVisibility(View.GONE);
            vacationIcon.setVisibility(View.GONE);
            extraIcon.setVisibility(View.GONE);
            moreIcon.setVisibility(View.GONE);
            shownIconCount = 0;

            // Without details, all markers stay hidden.
            final MonthDetails details = month.getDetails();
            if (details != null) {
                if (details.hasInput()) {
                    inputIcon.setVisibility(View.VISIBLE);
                    if (details.hasOutput()) outputOnIcon.setVisibility(View.VISIBLE);
                    else outputOffIcon.setVisibility(View.VISIBLE);
                    // Input and its output partner appear together and take two of the four slots
                    // without going through showIcon. This means they are never the icon swapped
                    // for the more icon.
                    shownIconCount += 2;
                }
                // The order of these checks decides which markers win the remaining slots. Earlier
                // ones are shown, and only the last one that fit is swapped for the more icon.
                if (details.hasJustifiedAbsence()) showIcon(justifiedAbsenceIcon);
                if (details.hasUnjustifiedAbsence()) showIcon(unjustifiedAbsenceIcon);
                if (details.hasHoliday()) showIcon(holidayIcon);
                if (details.hasOffWork()) showIcon(offWorkIcon);
                if (details.hasVacation()) showIcon(vacationIcon);
                if (details.hasExtra()) showIcon(extraIcon);
            }
        }
    }
}
