/*
 * Lists days that have an inconsistency. Each row shows the day's formatted date and its
 * inconsistency text, and the selection background and row clicks come from
 * RecyclerViewArrayAdapter.
 */
package br.com.daldania.ponto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.util.DateUtil;

import java.util.List;

public class InconsistencyAdapter
    extends RecyclerViewArrayAdapter<Day, InconsistencyAdapter.InconsistencyViewHolder> {

    public InconsistencyAdapter(Context context, List<Day> days) {
        super(context, days);
    }

    @Override
    public void onBindViewHolder(@NonNull InconsistencyViewHolder viewHolder, int position) {
        // The base call paints the selection background and wires row taps and long presses to the
        // item listener. This adapter adds no click handling of its own.
        super.onBindViewHolder(viewHolder, position);
        viewHolder.bind(getItem(position));
    }

    @NonNull
    @Override
    public InconsistencyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_inconsistency, parent, false);
        return new InconsistencyViewHolder(view);
    }

    public class InconsistencyViewHolder extends RecyclerView.ViewHolder {
        private final TextView dayLabel;
        private final TextView descriptionLabel;

        public InconsistencyViewHolder(View itemVw) {
            super(itemVw);
            dayLabel = itemVw.findViewById(R.id.txvDay);
            descriptionLabel = itemVw.findViewById(R.id.txvDescription);
        }

        public void bind(Day day) {
            // Uses the same EEE_DDMMMYYY date style as the special-day list.
            dayLabel.setText(day.getDate(DateUtil.CustomStyle.EEE_DDMMMYYY));
            descriptionLabel.setText(day.getInconsistency());
        }
    }
}
