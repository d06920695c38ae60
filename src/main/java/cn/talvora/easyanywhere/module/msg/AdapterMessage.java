/*
 * Supplies message rows to a ListView and handles row clicks. The constructor keeps the caller's
 * list itself and sorts it, and every notifyDataSetChanged sorts it again: unread first, newest
 * first within each group. A click marks an unread message read, saves it through DBUserMessage
 * and opens ActivityMessageDetail with the item.
 */
package cn.talvora.easyanywhere.module.msg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.DateUtil;
import cn.talvora.easyanywhere.db.DBUserMessage;
import cn.talvora.easyanywhere.model.UserCenterMessageItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdapterMessage extends BaseAdapter implements AdapterView.OnItemClickListener {
	private Context context;
	private ArrayList<UserCenterMessageItem> list;
	public AdapterMessage(Context context, ArrayList<UserCenterMessageItem> list) {
		super();
		this.context = context;
		// A null list is replaced by a private empty list that the caller cannot reach.
		if (list != null) {
			this.list = list;
			this.sort(this.list);
		} else {
			this.list = new ArrayList<UserCenterMessageItem>();
		}
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the list is re-sorted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Each row is inflated once and its two text views are cached in a ViewHolder tag that
		// recycled rows reuse.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from (context).inflate(R.layout.message_listview_item, null);
			viewHolder.messageTitle=(TextView)convertView.findViewById(R.id.message_title);
			viewHolder.messageDate=(TextView)convertView.findViewById(R.id.message_date);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		UserCenterMessageItem item = this.list.get(position);
		if (item !=null) {
			viewHolder.messageTitle.setText(item.getTitle());
			viewHolder.messageDate.setText(DateUtil.getTimeFormat(item.getCreatdate()));
			// Only read state "1" gets the read styling; "0" and any other value get the unread
			// background, date colour and clock icon.
			if(item.getReadState().equals("1")){
			convertView.setBackgroundResource(R.drawable.msg_center_item_bg_readed_selector);
			((TextView)convertView.findViewById(R.id.message_date)).setTextColor(Color.rgb(0x60, 0x60, 0x60));
			((TextView)convertView.findViewById(R.id.clock)).setBackgroundResource(R.drawable.leftview_row_usage_record_normal);
			}else{
			convertView.setBackgroundResource(R.drawable.msg_center_item_bg_unread_selector);
			((TextView)convertView.findViewById(R.id.message_date)).setTextColor(Color.rgb(0xf8, 0xb6, 0x2a));
			((TextView)convertView.findViewById(R.id.clock)).setBackgroundResource(R.drawable.leftview_row_usage_record_pressed);
			}
		}
		return convertView;
	}
	
	private class ViewHolder {
		private TextView messageTitle;
		private TextView messageDate;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Position 0 is not a message row, so the message index is position minus one, as in
		// ActivityMsg's long-press handler.
		if(position>0){
			UserCenterMessageItem item=list.get(position-1);
			// Only an unread item is written back; clicking a read one just opens the detail
			// screen.
			if(item.getReadState().equals("0")){
				item.setReadState("1");
				new DBUserMessage(context).update(item);
				sort(list);
				this.notifyDataSetChanged();
			}
			Intent intent=new Intent(context, ActivityMessageDetail.class);
			intent.putExtra("data", item);
			context.startActivity(intent);
		}
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Sorting here means any caller's notify reorders the shared list before the rows are
		// redrawn.
		if (list != null) {
			this.sort(list);
		}
		super.notifyDataSetChanged();
	}
	
	 protected void sort(List<UserCenterMessageItem> list) {
		 List<UserCenterMessageItem> unreadItems=new ArrayList<UserCenterMessageItem>();
		 List<UserCenterMessageItem> readItems=new ArrayList<UserCenterMessageItem>();
			Collections.sort(list, new Comparator<UserCenterMessageItem>(){

				@Override
				public int compare(UserCenterMessageItem lhs,
						UserCenterMessageItem rhs) {
					// Newest first: with lhs created at 100 and rhs at 250, time is 150, so 1 is
					// returned and lhs goes after rhs.
					long time=Long.valueOf(rhs.getCreatdate())-Long.valueOf(lhs.getCreatdate());
					// sign only, so large time gaps do not overflow int
					return time > 0 ? 1 : (time < 0 ? -1 : 0);
				}});
			
			// The date-sorted items are split into unread "0" and read "1", keeping date order
			// within each group; an item with any other read state joins neither group and is gone
			// after the refill.
			for (UserCenterMessageItem item : list) {
				if(item.getReadState().equals("0")){
					unreadItems.add(item);
				}else if(item.getReadState().equals("1")){
					readItems.add(item);
				}
			}
			list.clear();
			list.addAll(unreadItems);
			list.addAll(readItems);
		}
}
