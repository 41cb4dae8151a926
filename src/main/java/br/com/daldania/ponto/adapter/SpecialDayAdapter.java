/*
 * Lists special checkpoints. Each row shows a type icon, type title, date, an optional description
 * and a value subtitle. RecyclerViewArrayAdapter supplies selection and row clicks. A tap or long
 * press on the type icon, and a long press on the context-menu button, all reach onItemLongClick
 * of the item listener, while a tap on the button goes to the OnContextMenuClickListener. Selected
 * rows have their type icon swapped for a white check mark after bind, and the button is hidden
 * while anything is selected.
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
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.util.DateUtil;

import java.util.List;

public class SpecialDayAdapter
    extends RecyclerViewArrayAdapter<SpecialCheckpoint, SpecialDayAdapter.SpecialDayViewHolder> {
    /**
     * Receives taps on the context-menu button. While null, those taps are ignored.
     */
    private OnContextMenuClickListener contextMenuListener;

    public SpecialDayAdapter(Context context, List<SpecialCheckpoint> items) {
        super(context, items);
    }

    /**
     * A plain tap on the type icon is reported as a long click, so tapping the icon does what
     * long-pressing the row does.
     */
    private void notifyItemTapLongClick(SpecialDayViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (getOnItemClickListener() != null && (position != RecyclerView.NO_POSITION))
            getOnItemClickListener().onItemLongClick(view, position);
    }

    /**
     * Returning true consumes the long press on the type icon, so no tap follows it.
     */
    private boolean notifyItemLongClick(SpecialDayViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (getOnItemClickListener() != null && (position != RecyclerView.NO_POSITION)) {
            getOnItemClickListener().onItemLongClick(view, position);
            return true;
        }
        return false;
    }

    private void notifyContextMenuClick(SpecialDayViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (contextMenuListener != null && (position != RecyclerView.NO_POSITION))
            contextMenuListener.onContextMenuClick(view, position);
    }

    /**
     * Returning true consumes the long press, so the button's tap handler does not also fire.
     */
    private boolean notifyMenuButtonLongClick(SpecialDayViewHolder holder, View view) {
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
    public void onBindViewHolder(@NonNull SpecialDayViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // All four handlers are set again on each bind, because holders are recycled between
        // items.
        holder.typeIcon.setOnClickListener(v -> notifyItemTapLongClick(holder, v));

        holder.typeIcon.setOnLongClickListener(v -> notifyItemLongClick(holder, v));

        holder.contextMenuButton.setOnClickListener(v -> notifyContextMenuClick(holder, v));
        holder.contextMenuButton.setOnLongClickListener(v -> notifyMenuButtonLongClick(holder, v));

        // bind sets the checkpoint's own type icon every time. That is why the selected branch can
        // overwrite it and the unselected branch can rely on it being restored.
        holder.bind(getItem(position));
        if (isSelected(position)) {
            holder.typeIcon.setBackgroundResource(R.drawable.rounded_checked);
            holder.typeIcon.setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_ok, null));
            ImageViewCompat.setImageTintList(holder.typeIcon
                , ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));
        } else {
            // bind has already restored the type icon, so only the background and tint need
            // resetting here.
            holder.typeIcon.setBackgroundResource(R.drawable.rounded);
            ImageViewCompat.setImageTintList(holder.typeIcon, null);
        }
        // Hidden while any row is selected. toggleSelection rebinds every row when the count
        // leaves or reaches zero, so all buttons switch together.
        holder.contextMenuButton.setVisibility(getSelectedItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    @NonNull
    public SpecialDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_special_day, parent, false);
        return new SpecialDayViewHolder(view);
    }

    public class SpecialDayViewHolder extends RecyclerView.ViewHolder {
        private final ImageView typeIcon;
        private final TextView titleLabel;
        private final TextView dayLabel;
        private final TextView descriptionLabel;
        private final TextView valueLabel;
        private final ImageView contextMenuButton;

        public SpecialDayViewHolder(View itemVw) {
            super(itemVw);

            typeIcon = itemVw.findViewById(R.id.imgType);
            titleLabel = itemVw.findViewById(R.id.txvTitle);
            dayLabel = itemVw.findViewById(R.id.txvDay);
            descriptionLabel = itemVw.findViewById(R.id.txvDescription);
            valueLabel = itemVw.findViewById(R.id.txvValue);
            contextMenuButton = itemVw.findViewById(R.id.btnContextMenu);
        }

        public void bind(SpecialCheckpoint item) {
            // The icon is a vector resource id supplied by the checkpoint. No tint is set here, so
            // onBindViewHolder takes care of the tint.
            typeIcon.setImageDrawable(VectorDrawableCompat.create(getContext().getResources()
                , item.getTypeIcon(), null));

            titleLabel.setText(item.getTypeTitle());
            dayLabel.setText(item.getDate(DateUtil.CustomStyle.EEE_DDMMMYYY));
            descriptionLabel.setText(item.getDescription());
            // An empty description hides the label, and both outcomes set visibility because the
            // holder may be recycled. getDescription has to return a non-null string here, since
            // length() is called on it.
            descriptionLabel.setVisibility(item.getDescription().length() > 0 ? View.VISIBLE : View.GONE);
            valueLabel.setText(item.getSubTitle(getContext()));
            // Reset-total-balance entries hide the value label. Every other type shows the
            // subtitle built from the context.
            valueLabel.setVisibility(item.getType() == SpecialCheckpoint.Type.RESET_TOTAL_BALANCE ? View.GONE : View.VISIBLE);
        }
    }
}
