/*
 * Builds a month calendar inside a GridLayout: a row of seven weekday headers, then up to 42 day
 * cells (six weeks of seven) starting on the weekday chosen in Settings. Cells from neighbouring
 * months are greyed and non-workdays get the red background. draw stores the month and its Day
 * list, empties the grid and the dayLayouts map, then adds headers, then day cells, then each
 * day's checkpoints; the last step reads the map that the day-cell step fills. Every clickable
 * cell area carries its Date as tag, and onClick hands that Date to the DayClickListener. Font
 * size changes rebuild the whole grid through redraw, which replays the last draw arguments.
 */
package br.com.daldania.ponto.helper;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.gridlayout.widget.GridLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.dao.MonthDAO;
import br.com.daldania.ponto.listener.DayClickListener;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.ToastUtil;
import br.com.daldania.ponto.util.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MonthGridHelper implements View.OnClickListener {
    private GridLayout grid;
    private DayClickListener dayClickListener;
    /**
     * Month being shown; only its time is read, to find the month start and end. Set by draw and
     * reused by redraw.
     */
    private Calendar calendar;
    private List<Day> days;
    /**
     * Size of the checkpoint text and, converted with dpToPixel, of the square icon beside it. It
     * is read from Settings once and afterwards changed only by the font size methods.
     */
    private int fontSize;
    /**
     * Maps day of month to the inner clickable layout of that day's cell, for the shown month's
     * days only. Leading and trailing cells from other months are left out, so their day numbers
     * cannot overwrite entries.
     */
    private Map<Integer, LinearLayout> dayLayouts;

    /**
     * Chooses a cell's look: INSIDE gets the white background, OUTSIDE the gray one with
     * disabled-colour day text, and NO_WORKDAY the red one.
     */
    public enum DayType {
        INSIDE,
        OUTSIDE,
        NO_WORKDAY
    }

    public MonthGridHelper(GridLayout grid, DayClickListener dayClickListener) {
        this.grid = grid;
        this.dayClickListener = dayClickListener;

        this.dayLayouts = new HashMap<>();
        // Settings changes made elsewhere are not picked up afterwards; only increaseFontSize and
        // decreaseFontSize change this value, and they also save it.
        this.fontSize = Settings.getMonthGridFontSize();
    }

    /**
     * Builds one row for a regular checkpoint: a square icon fontSize dp wide, either the input
     * drawable tinted green or the output drawable tinted red, then its HH:MM time. The time gets
     * a superscript ⁺¹ when isDayShift is true. The description goes on a second line only when
     * the month description setting is on and the text is not blank.
     */
    @SuppressLint("SetTextI18n")
    private LinearLayout createCheckpointView(Checkpoint checkpoint) {
        LinearLayout layoutCheckpoint = new LinearLayout(grid.getContext());
        layoutCheckpoint.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView imageCheckpoint = new ImageView(grid.getContext());
        LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(Utility.dpToPixel(fontSize), Utility.dpToPixel(fontSize));
        paramsImage.rightMargin = Utility.dpToPixel(1);
        paramsImage.topMargin = Utility.dpToPixel(2);
        paramsImage.gravity = Gravity.TOP;
        imageCheckpoint.setLayoutParams(paramsImage);
        imageCheckpoint.setImageDrawable(VectorDrawableCompat.create(grid.getContext().getResources(), checkpoint.isInput() ? R.drawable.ic_input : R.drawable.ic_output, null));
        ImageViewCompat.setImageTintList(imageCheckpoint, ColorStateList.valueOf(ContextCompat.getColor(grid.getContext(), checkpoint.isInput() ? R.color.green : R.color.red)));
        layoutCheckpoint.addView(imageCheckpoint);

        TextView textCheckpoint = new TextView(grid.getContext());
        textCheckpoint.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        textCheckpoint.setTextSize(fontSize);
        String description = Settings.isMonthShowDescription() ? checkpoint.getDescription() : null;
        textCheckpoint.setText(checkpoint.getDate(DateUtil.CustomStyle.HHMM) +
                (checkpoint.isDayShift() ? "⁺¹" : "") +
                (description != null && description.trim().length() > 0 ? "\n" + description : ""));
        layoutCheckpoint.addView(textCheckpoint);

        return layoutCheckpoint;
    }

    /**
     * Builds one cell whose outer layout carries the background for dayType. Its only child,
     * layoutDay, fills it and holds the click listener, the Date tag and the theme's touch
     * feedback. layoutDay starts with a row showing the two-digit day and the short month name,
     * and addMonthDays relies on it being child 0.
     */
    @SuppressLint("DefaultLocale")
    private LinearLayout createDayView(Calendar calendar, DayType dayType) {
        LinearLayout layout = new LinearLayout(grid.getContext());
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 1f),
                GridLayout.spec(GridLayout.UNDEFINED, 1f));
        // Zero size with weight 1 in both specs lets GridLayout share the free width and height
        // evenly, so every cell is the same size whatever it holds.
        params.width = 0;
        params.height = 0;
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(dayType == DayType.INSIDE ? R.drawable.month_grid_white : dayType == DayType.OUTSIDE ? R.drawable.month_grid_gray : R.drawable.month_grid_red);

        LinearLayout layoutDay = new LinearLayout(grid.getContext());
        layoutDay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layoutDay.setOrientation(LinearLayout.VERTICAL);
        // getTime gives a Date snapshot, so the caller can keep advancing the same Calendar after
        // this call without changing the tag.
        layoutDay.setTag(calendar.getTime());
        layoutDay.setOnClickListener(this);
        TypedValue typedValue = new TypedValue();
        grid.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        layoutDay.setBackgroundResource(typedValue.resourceId);
        layout.addView(layoutDay);

        LinearLayout layoutDateTime = new LinearLayout(grid.getContext());
        layoutDateTime.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutDateTime.setOrientation(LinearLayout.HORIZONTAL);
        layoutDay.addView(layoutDateTime);

        TextView textDay = new TextView(grid.getContext());
        textDay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textDay.setPadding(Utility.dpToPixel(2), 0, 0, 0);
        textDay.setTextColor(ContextCompat.getColor(grid.getContext(), dayType == DayType.OUTSIDE ? R.color.disabled : R.color.black_night_inverse));
        textDay.setTextSize(10);
        // Day 5 shows as 05.
        textDay.setText(String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)));
        layoutDateTime.addView(textDay);

        TextView textMonth = new TextView(grid.getContext());
        textMonth.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textMonth.setPadding(0, 0, Utility.dpToPixel(2), 0);
        textMonth.setTextColor(ContextCompat.getColor(grid.getContext(), R.color.disabled));
        textMonth.setTextSize(10);
        textMonth.setText(DateUtil.format(calendar.getTime(), DateUtil.CustomStyle.MMM));
        layoutDateTime.addView(textMonth);

        return layout;
    }

    /**
     * Same row layout as createCheckpointView, but the icon comes from the checkpoint type and is
     * not tinted. The text is the type's title string resource plus the optional description.
     */
    @SuppressLint("SetTextI18n")
    private LinearLayout createSpecialCheckpointView(SpecialCheckpoint checkpoint) {
        LinearLayout layoutSpecialCheckpoint = new LinearLayout(grid.getContext());
        layoutSpecialCheckpoint.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView imageSpecialCheckpoint = new ImageView(grid.getContext());
        LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(Utility.dpToPixel(fontSize), Utility.dpToPixel(fontSize));
        paramsImage.rightMargin = Utility.dpToPixel(1);
        paramsImage.topMargin = Utility.dpToPixel(2);
        paramsImage.gravity = Gravity.TOP;
        imageSpecialCheckpoint.setLayoutParams(paramsImage);
        imageSpecialCheckpoint.setImageDrawable(VectorDrawableCompat.create(grid.getContext().getResources(), checkpoint.getTypeIcon(), null));
        layoutSpecialCheckpoint.addView(imageSpecialCheckpoint);

        TextView textSpecialCheckpoint = new TextView(grid.getContext());
        textSpecialCheckpoint.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        textSpecialCheckpoint.setTextSize(fontSize);
        String description = Settings.isMonthShowDescription() ? checkpoint.getDescription() : null;
        textSpecialCheckpoint.setText(grid.getResources().getString(checkpoint.getTypeTitle()) +
                (description != null && description.trim().length() > 0 ? "\n" + description : ""));
        layoutSpecialCheckpoint.addView(textSpecialCheckpoint);

        return layoutSpecialCheckpoint;
    }

    /**
     * Row weight 0 keeps the header row at its natural height while the day rows take the rest.
     * Width 0 with column weight 1 gives the headers the same column widths as the cells below.
     */
    private TextView createWeekdayHeader(String weekdayName) {
        TextView textWeekdayHeader = new TextView(grid.getContext());
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 0f),
                GridLayout.spec(GridLayout.UNDEFINED, 1f));
        params.width = 0;
        textWeekdayHeader.setLayoutParams(params);
        textWeekdayHeader.setPadding(Utility.dpToPixel(2), Utility.dpToPixel(2),
                Utility.dpToPixel(2), Utility.dpToPixel(2));
        textWeekdayHeader.setGravity(Gravity.CENTER);
        textWeekdayHeader.setTextColor(ContextCompat.getColor(grid.getContext(), R.color.black_night_inverse));
        textWeekdayHeader.setTextSize(10);
        textWeekdayHeader.setText(weekdayName);

        return textWeekdayHeader;
    }

    /**
     * First adds leading OUTSIDE days back to the configured first weekday. Then it adds each day
     * before endDate as INSIDE or NO_WORKDAY, and finally OUTSIDE days until 42 cells are reached.
     */
    private void addMonthDays() {
        Calendar calendarTemp = MonthDAO.getMonthStart(calendar.getTime());
        Calendar endDate = MonthDAO.getMonthEnd(calendar.getTime());
        // Calendar numbers Sunday 1 through Saturday 7. With Monday (2) as first day and a month
        // starting on Wednesday (4), (7 - 2 + 4) % 7 = 2 leading days; a month starting on Monday
        // gives 0. Adding 7 keeps the sum non-negative before the modulo.
        int beforeDays = (7 - Settings.getFirstDayOfWeek() + calendarTemp.get(Calendar.DAY_OF_WEEK)) % 7;
        //go back to the first day of the week
        calendarTemp.add(Calendar.DAY_OF_MONTH, -beforeDays);
        int cell = 0;
        for (int i = 0; i < beforeDays; i++) {
            grid.addView(createDayView(calendarTemp, DayType.OUTSIDE));
            calendarTemp.add(Calendar.DAY_OF_MONTH, 1);
            cell++;
        }
        // Month days are added while the running date is strictly before endDate, compared by
        // time.
        while (calendarTemp.compareTo(endDate) < 0) {
            int day = calendarTemp.get(Calendar.DAY_OF_MONTH);
            LinearLayout layoutDayView = createDayView(calendarTemp, Settings.isWorkday(calendarTemp) ? DayType.INSIDE : DayType.NO_WORKDAY);
            // Child 0 is layoutDay from createDayView; addDayCheckpoints adds each day's entries
            // into it.
            dayLayouts.put(day, (LinearLayout)layoutDayView.getChildAt(0));
            grid.addView(layoutDayView);
            calendarTemp.add(Calendar.DAY_OF_MONTH, 1);
            cell++;
        }
        //fill with days until 42
        for (int i = 0; i < 42 - cell; i++) {
            // With 2 leading days and a 30-day month, cell is 32 and 10 trailing cells follow,
            // showing the next month's dates. If cell already reaches 42, none are added.
            grid.addView(createDayView(calendarTemp, DayType.OUTSIDE));
            calendarTemp.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Adds seven short weekday names in the default locale, starting at the same first weekday
     * addMonthDays counts leading days from, so headers line up with the cells. Each add moves one
     * day forward, so the names continue past Saturday to Sunday.
     */
    private void addWeekdayHeaders() {
        Calendar calendarWeekday = Calendar.getInstance();
        //set first day of the week
        calendarWeekday.set(Calendar.DAY_OF_WEEK, Settings.getFirstDayOfWeek());
        for (int i = 0; i < 7; i++) {
            grid.addView(createWeekdayHeader(calendarWeekday.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault())));
            calendarWeekday.add(Calendar.DAY_OF_WEEK, 1);
        }
    }

    /**
     * For each Day, finds its cell by day of month alone and adds a scrolling list of its
     * checkpoints followed by its special checkpoints, each in list order. Days with no matching
     * cell are skipped.
     */
    private void addDayCheckpoints() {
        for (Day day : days) {
            Calendar calendarDay = Calendar.getInstance();
            calendarDay.setTime(day.getDate());
            int dayOfMonth = calendarDay.get(Calendar.DAY_OF_MONTH);
            LinearLayout layoutDayView = dayLayouts.get(dayOfMonth);
            if (layoutDayView != null) {
                // The cell has a fixed size, so entries that do not fit scroll inside it.
                // fillViewport stretches the inner list over the remaining cell area so the whole
                // area stays clickable.
                ScrollView scrollView = new ScrollView(grid.getContext());
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,
                        ScrollView.LayoutParams.MATCH_PARENT));
                scrollView.setFillViewport(true);
                layoutDayView.addView(scrollView);

                LinearLayout linearLayoutDay = new LinearLayout(grid.getContext());
                linearLayoutDay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                linearLayoutDay.setPadding(Utility.dpToPixel(2), 0, Utility.dpToPixel(2), 0);
                linearLayoutDay.setOrientation(LinearLayout.VERTICAL);
                // Tagged with the Day's own Date and wired to onClick, so a click on the entries
                // reports this day and shows touch feedback.
                linearLayoutDay.setTag(day.getDate());
                linearLayoutDay.setOnClickListener(this);
                TypedValue typedValue = new TypedValue();
                grid.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                linearLayoutDay.setBackgroundResource(typedValue.resourceId);
                scrollView.addView(linearLayoutDay);

                for (Checkpoint checkpoint : day.getCheckpoints()) {
                    linearLayoutDay.addView(createCheckpointView(checkpoint));
                }
                for (SpecialCheckpoint checkpoint : day.getSpecialCheckpoints()) {
                    linearLayoutDay.addView(createSpecialCheckpointView(checkpoint));
                }
            }
        }
    }

    //font size settings ini

    public void decreaseFontSize() {
        // Lowers the size by one, down to a minimum of 6, redrawing before saving the new value to
        // Settings; at 6 only a toast is shown.
        if (fontSize > 6) {
            fontSize--;
            redraw();
            Settings.setMonthGridFontSize(fontSize);
        } else {
            ToastUtil.show(grid.getContext(), grid.getResources().getString(R.string.minimumSize), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Mirror of decreaseFontSize, with a maximum of 12.
     */
    public void increaseFontSize() {
        if (fontSize < 12) {
            fontSize++;
            redraw();
            Settings.setMonthGridFontSize(fontSize);
        } else {
            ToastUtil.show(grid.getContext(), grid.getResources().getString(R.string.maximumSize), Toast.LENGTH_SHORT);
        }
    }

    //font size settings end

    public void draw(Calendar calendar, List<Day> days) {
        // Rebuilds from scratch: the old views and dayLayouts entries are dropped first.
        // addMonthDays must run before addDayCheckpoints, which looks cells up in dayLayouts.
        this.calendar = calendar;
        this.days = days;
        grid.removeAllViews();
        dayLayouts.clear();
        addWeekdayHeaders();
        addMonthDays();
        addDayCheckpoints();
    }

    /**
     * Replays the last draw arguments, so draw must have been called first; the font size methods
     * use it.
     */
    public void redraw() {
        draw(calendar, days);
    }

    @Override
    public void onClick(View view) {
        // Only layoutDay and the checkpoint list carry Date tags; clicks on views with any other
        // tag are ignored.
        Object tag = view.getTag();
        if (tag instanceof Date) {
            dayClickListener.onDayClick((Date)tag);
        }
    }
}
