/*
 * Shows a list of files in a RecyclerView, one row per File with its name, folder, date and size,
 * on top of the selection and click handling of RecyclerViewArrayAdapter. Names whose extension
 * was registered through addDeprecated are struck through. Each row also has a context-menu
 * button. A tap on it goes to a separate OnContextMenuClickListener, and a long press is forwarded
 * to the item click listener, so long-pressing the button acts like long-pressing the row. The
 * button is hidden while any row is selected.
 */
package br.com.daldania.ponto.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.listener.OnContextMenuClickListener;
import br.com.daldania.ponto.util.FileUtil;
import br.com.daldania.ponto.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileAdapter
    extends RecyclerViewArrayAdapter<File, FileAdapter.FileViewHolder> {
    /**
     * Matched by exact string equality against FileUtil.getFileExtension. Duplicates are kept in
     * the list but have no extra effect.
     */
    private final List<String> deprecatedExtensions;
    /**
     * Null until set. Until then, taps on the context-menu button are ignored.
     */
    private OnContextMenuClickListener contextMenuListener;

    public FileAdapter(Context context, List<File> files) {
        super(context, files);
        deprecatedExtensions = new ArrayList<>();
    }

    private void notifyContextMenuClick(FileViewHolder holder, View view) {
        // The position is read when the click happens rather than captured at bind time, so it
        // stays correct after items move. NO_POSITION means the holder is no longer tied to an
        // item, and the event is dropped.
        int position = holder.getAdapterPosition();
        if (contextMenuListener != null && (position != RecyclerView.NO_POSITION)) {
            contextMenuListener.onContextMenuClick(view, position);
        }
    }

    private boolean notifyItemLongClick(FileViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (getOnItemClickListener() != null && (position != RecyclerView.NO_POSITION)) {
            getOnItemClickListener().onItemLongClick(view, position);
            // Returning true consumes the long press. Returning false lets the view fall back to
            // its default handling.
            return true;
        }
        return false;
    }

    public void addDeprecated(String extension) {
        deprecatedExtensions.add(extension);
    }

    public void setOnContextMenuClickListener(OnContextMenuClickListener listener) {
        contextMenuListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        // Listeners are reattached on every bind because holders are recycled. The lambdas look up
        // the current position only when they fire.
        viewHolder.contextMenuButton.setOnClickListener(v -> notifyContextMenuClick(viewHolder, v));
        viewHolder.contextMenuButton.setOnLongClickListener(v -> notifyItemLongClick(viewHolder, v));

        viewHolder.bind(getItem(position));
        // Runs after bind. The button is hidden whenever any selection is active, which is why
        // toggleSelection rebinds every row when the count goes to or from zero.
        viewHolder.contextMenuButton.setVisibility(getSelectedItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    @NonNull
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false);
        return new FileViewHolder(view);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        private final TextView fileNameLabel;
        private final TextView pathLabel;
        private final TextView dateLabel;
        private final TextView sizeLabel;
        private final ImageView contextMenuButton;

        public FileViewHolder(View itemVw) {
            super(itemVw);
            fileNameLabel = itemVw.findViewById(R.id.txvFile);
            pathLabel = itemVw.findViewById(R.id.txvPath);
            dateLabel = itemVw.findViewById(R.id.txvDate);
            sizeLabel = itemVw.findViewById(R.id.txvSize);
            contextMenuButton = itemVw.findViewById(R.id.btnContextMenu);
        }

        public void bind(File file) {
            fileNameLabel.setText(FileUtil.getFileName(file));

            final String filePath = FileUtil.getFilePath(file);
            // A plain prefix check: any path starting with the new storage directory hides the
            // path label. Both branches set visibility, because a recycled row may still carry the
            // other state.
            if (filePath.startsWith(Settings.getNewStorageDirectory()))
                pathLabel.setVisibility(View.GONE);
            else {
                pathLabel.setVisibility(View.VISIBLE);
                pathLabel.setText(filePath);
            }

            dateLabel.setText(FileUtil.getFileDate(file));
            sizeLabel.setText(FileUtil.getFileSize(file));
            // Files with a deprecated extension are shown struck through
            if (deprecatedExtensions.contains(FileUtil.getFileExtension(file)))
                fileNameLabel.setPaintFlags(fileNameLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            else
                fileNameLabel.setPaintFlags(fileNameLabel.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }
}
