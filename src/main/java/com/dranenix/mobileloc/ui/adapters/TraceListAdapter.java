/*
 * Shows one row per trace with its total time, a day label, its distance and its start and end
 * times, and can drop a trace by position. The list given to the constructor is kept and read
 * directly. deleteTrace removes from that same list, and any change the caller makes to it shows
 * at the next redraw. The first value of lightPos picks the one row drawn with a blue background.
 */
package com.dranenix.mobileloc.ui.adapters;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.utils.DateUtil;
import com.dranenix.mobileloc.utils.GeoUtil;
import com.dranenix.mobileloc.vos.Trace;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TraceListAdapter extends BaseAdapter {
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Hours are 24-hour, yet an AM/PM marker follows, for example 14:05:09PM.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ssaa", Locale.US);
    private List<Trace> traces;
    private List<Integer> lightPos;

    /**
     * lightPos must hold at least one value, since getView reads its first element for every row.
     */
    public TraceListAdapter(List<Trace> traces, List<Integer> lightPos) {
        this.traces = traces;
        this.lightPos = lightPos;
    }

    @Override
    public int getCount() {
        return traces.size();
    }

    @Override
    public Object getItem(int position) {
        return traces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return traces.get(position).takeId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates a fresh row and ignores convertView. The holder only groups the
        // lookups and is never stored as a tag.
        LinearLayout itemView = (LinearLayout) SysUtil.inflate(R.layout.foot_print_list_content);
        ViewHolder holder = new ViewHolder();

        holder.totalTime = (TextView) itemView.findViewById(R.id.totalTime);
        holder.date = (TextView) itemView.findViewById(R.id.date);
        holder.distance = (TextView) itemView.findViewById(R.id.distance);
        holder.beginTime = (TextView) itemView.findViewById(R.id.beginTime);
        holder.endTime = (TextView) itemView.findViewById(R.id.endTime);

        holder.totalTime.setText(DateUtil.getDeltaTime(traces.get(position).getEndTime(), traces.get(position).getStartTime()));
        // The Integer is unboxed, so with lightPos starting at 3 only the row at position 3 turns
        // blue.
        if (position == lightPos.get(0)) {
            itemView.setBackgroundColor(Color.BLUE);
        }
        // A formatDay result of 0, -1 or -2 is taken as a day offset and gives the label for
        // today, yesterday or the day before. Any other value goes to dayFormat as milliseconds.
        long day = DateUtil.formatDay(traces.get(position).getEndTime());
        String recordDate;
        if (day == 0) {
            recordDate = "今天";
        } else if (day == -1) {
            recordDate = "昨天";
        } else if (day == -2) {
            recordDate = "前天";
        } else {
            recordDate = dayFormat.format(new Date(day));
        }

        holder.date.setText(recordDate);
        holder.distance.setText(GeoUtil.formatDistance(traces.get(position).getDistance(), false));
        holder.beginTime.setText(timeFormat.format(new Date(traces.get(position).getStartTime())));
        holder.endTime.setText(timeFormat.format(new Date(traces.get(position).getEndTime())));
        return itemView;
    }


    public void deleteTrace(int position) {
        traces.remove(position);
        this.notifyDataSetChanged();
    }

    private final static class ViewHolder {
        public TextView totalTime;
        public TextView date;
        public TextView distance;
        public TextView beginTime;
        public TextView endTime;
    }
}
