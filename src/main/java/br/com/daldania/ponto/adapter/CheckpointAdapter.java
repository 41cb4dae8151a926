/*
 * Binds checkpoints into RecyclerView rows and draws three kinds differently. Special checkpoints
 * get their own icon and subtitle, previews are faded to 20% opacity, and ordinary inputs and
 * outputs show time, tolerance, NSR and interval duration. onBindViewHolder attaches click
 * handlers, lets the holder fill the row and then overlays the selection state on the type icon.
 * Selection drawing must therefore follow bind. The handlers read the holder's adapter position at
 * click time and pass it to the item listener inherited from RecyclerViewArrayAdapter or to the
 * separate context-menu listener.
 */
package br.com.daldania.ponto.adapter;

import android.annotation.SuppressLint;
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
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.PreviewCheckpoint;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;

import java.util.List;

public class CheckpointAdapter extends RecyclerViewArrayAdapter<Checkpoint, CheckpointAdapter.CheckpointViewHolder> {
    /**
     * Stays null until setOnContextMenuClickListener is called; menu taps are ignored until then.
     */
    private OnContextMenuClickListener contextMenuListener = null;

    public class CheckpointViewHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final ImageView typeImage;
        private final ImageView cameraImage;
        private final TextView titleText;
        private final ImageView toleranceImage;
        private final TextView toleranceText;
        private final TextView subTitleText;
        private final TextView nsrText;
        private final TextView durationText;
        private final TextView descriptionText;
        private final ImageView contextMenuButton;


        public CheckpointViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.viewContainer);
            typeImage = itemView.findViewById(R.id.imgType);
            cameraImage = itemView.findViewById(R.id.imgCamera);
            titleText = itemView.findViewById(R.id.txvTitle);
            toleranceImage = itemView.findViewById(R.id.imgTolerance);
            toleranceText = itemView.findViewById(R.id.txvTolerance);
            subTitleText = itemView.findViewById(R.id.txvSubTitle);
            nsrText = itemView.findViewById(R.id.txvNSR);
            durationText = itemView.findViewById(R.id.txvDuration);
            descriptionText = itemView.findViewById(R.id.txvDescription);
            contextMenuButton = itemView.findViewById(R.id.btnContextMenu);
        }

        @SuppressLint("DefaultLocale")
        public void bind(Checkpoint item) {
            if (item instanceof SpecialCheckpoint) {
                SpecialCheckpoint specialCheckpoint = (SpecialCheckpoint) item;

                container.setAlpha(1f);
                typeImage.setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), specialCheckpoint.getTypeIcon(), null));
                // Special icons keep their own colors, so any tint left by an ordinary row is
                // cleared.
                ImageViewCompat.setImageTintList(typeImage, null);
                cameraImage.setVisibility(specialCheckpoint.hasPhoto() ? View.VISIBLE : View.GONE);
                titleText.setText(specialCheckpoint.getTypeTitle());
                toleranceImage.setVisibility(View.GONE);
                toleranceText.setVisibility(View.GONE);
                subTitleText.setText(specialCheckpoint.getSubTitle(getContext()));
                subTitleText.setVisibility(View.VISIBLE);
                nsrText.setVisibility(View.GONE);
                durationText.setVisibility(View.GONE);
                descriptionText.setText(specialCheckpoint.getDescription());
                descriptionText.setVisibility(specialCheckpoint.getDescription().length() > 0 ? View.VISIBLE : View.GONE);
            } else if (item instanceof PreviewCheckpoint) {
                PreviewCheckpoint preview = (PreviewCheckpoint) item;

                // Previews are faded to 20%, while both other branches reset alpha to 1 so a
                // recycled row does not stay faded.
                container.setAlpha(0.2f);
                typeImage.setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), preview.isInput() ? R.drawable.ic_input : R.drawable.ic_output, null));
                ImageViewCompat.setImageTintList(typeImage, ColorStateList.valueOf(ContextCompat.getColor(getContext(), preview.isInput() ? R.color.green : R.color.red)));
                cameraImage.setVisibility(View.GONE);
                titleText.setText(item.getDate(DateUtil.CustomStyle.HHMM));
                toleranceImage.setVisibility(View.GONE);
                toleranceText.setVisibility(View.GONE);
                subTitleText.setVisibility(View.GONE);
                nsrText.setVisibility(View.GONE);
                durationText.setVisibility(View.GONE);
                descriptionText.setText(preview.getDescription());
                descriptionText.setVisibility(preview.getDescription().length() > 0 ? View.VISIBLE : View.GONE);
            } else {
                container.setAlpha(1f);
                typeImage.setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), item.isInput() ? R.drawable.ic_input : R.drawable.ic_output, null));
                ImageViewCompat.setImageTintList(typeImage, ColorStateList.valueOf(ContextCompat.getColor(getContext(), item.isInput() ? R.color.green : R.color.red)));
                cameraImage.setVisibility(item.hasPhoto() ? View.VISIBLE : View.GONE);
                titleText.setText(item.getDate(DateUtil.CustomStyle.HHMM));
                // The tolerance line appears only when the tolerance-adjusted HH:mm string differs
                // from the title. For example, a title of 08:03 with an adjusted 08:00 shows both,
                // while equal strings hide the text and its icon together.
                toleranceText.setText(item.getDateWithTolerance(DateUtil.CustomStyle.HHMM));
                toleranceText.setVisibility(toleranceText.getText().equals(titleText.getText()) ? View.GONE : View.VISIBLE);
                toleranceImage.setVisibility(toleranceText.getVisibility());
                subTitleText.setText(R.string.ofNextDay);
                subTitleText.setVisibility(item.isDayShift() ? View.VISIBLE : View.GONE);
                // The NSR is zero-padded to nine digits, so 1234 becomes NSR: 000001234, and the
                // line is hidden for values of zero or less. String.format uses the default
                // locale, which the suppression covers.
                nsrText.setText(String.format("NSR: %09d", item.getNSR()));
                nsrText.setVisibility(item.getNSR() > 0 ? View.VISIBLE : View.GONE);
                // The duration shows only for interval returns with the setting on. Otherwise the
                // text is cleared as well as hidden, so no stale value remains.
                if (Settings.isShowIntervalDuration() && item.isIntervalReturn()) {
                    durationText.setText(getContext().getString(R.string.intervalDuration, item.getIntervalDuration()));
                    durationText.setVisibility(View.VISIBLE);
                } else {
                    durationText.setText("");
                    durationText.setVisibility(View.GONE);
                }
                descriptionText.setText(item.getDescription());
                descriptionText.setVisibility(item.getDescription().length() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    public CheckpointAdapter(Context context, List<Checkpoint> items) {
        super(context, items);
    }

    public void setOnContextMenuClickListener(OnContextMenuClickListener listener) {
        contextMenuListener = listener;
    }

    private void handleItemClick(CheckpointViewHolder holder, View view) {
        // The position is read from the holder when the click happens, not captured at bind time,
        // so it follows moves. NO_POSITION, seen while the item is removed or an update awaits
        // layout, is ignored.
        int position = holder.getAdapterPosition();
        if (getOnItemClickListener() != null && position != RecyclerView.NO_POSITION)
            getOnItemClickListener().onItemLongClick(view, position);
    }

    private boolean handleItemLongClick(CheckpointViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (getOnItemClickListener() != null && position != RecyclerView.NO_POSITION) {
            getOnItemClickListener().onItemLongClick(view, position);
            // Returning true consumes the long press; false leaves it to the view's normal
            // handling.
            return true;
        }
        return false;
    }

    private void handleContextMenuClick(CheckpointViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        // Menu taps go to the separate context-menu listener and are dropped while it is unset.
        if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
            contextMenuListener.onContextMenuClick(view, position);
        }
    }

    private boolean handleContextMenuLongClick(CheckpointViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (getOnItemClickListener() != null && position != RecyclerView.NO_POSITION) {
            getOnItemClickListener().onItemLongClick(view, position);
            return true;
        }
        return false;
    }

    @Override
    @NonNull
    public CheckpointViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the view itself. The parent is still
        // passed so the layout's params resolve against it.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_checkpoint, viewGroup, false);
        return new CheckpointViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CheckpointViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Listeners are replaced on every bind. The lambdas hold only the holder, so they act on
        // whatever item it shows when tapped.
        holder.typeImage.setOnClickListener(view -> handleItemClick(holder, view));
        holder.typeImage.setOnLongClickListener(view -> handleItemLongClick(holder, view));

        holder.contextMenuButton.setOnClickListener(view -> handleContextMenuClick(holder, view));
        holder.contextMenuButton.setOnLongClickListener(view -> handleContextMenuLongClick(holder, view));

        Checkpoint item = getItem(position);
        holder.bind(item);

        // Selection overrides the icon bind drew, using a checked background and a white ok icon.
        // Unselected rows get the plain background back and keep their icon from bind.
        if (isSelected(position)) {
            holder.typeImage.setBackgroundResource(R.drawable.rounded_checked);
            holder.typeImage.setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_ok, null));
            ImageViewCompat.setImageTintList(holder.typeImage, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));
        } else
            holder.typeImage.setBackgroundResource(R.drawable.rounded);

        // The menu button is hidden while any row is selected, and always for previews.
        holder.contextMenuButton.setVisibility(getSelectedItemCount() == 0 && !(item instanceof PreviewCheckpoint) ? View.VISIBLE : View.GONE);
    }
}
