/*
 * Backs an ExpandableListView with two parallel lists. Group i's text comes from groups, and its
 * child rows come from the i-th inner list of children. Row views are inflated once and then
 * reused.
 */
package zensato.com.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import zensato.com.R;

/**
 * FAQ list: each group is a question shown in group_layout's TextView tvGroup, and its children
 * are answers shown in child_layout's WebView wvChild, since answers may hold HTML markup. The two
 * lists are matched by index.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private final LayoutInflater mInflater;
	private final ArrayList<String> mGroups;
	/**
	 * Must hold one inner list per group, in the same order; a group without one makes
	 * getChildrenCount and getChild throw IndexOutOfBoundsException. Both lists are kept by
	 * reference, not copied.
	 */
	private final ArrayList<ArrayList<String>> mChildren;

	public ExpandableListAdapter(Context context, ArrayList<String> groups,
			ArrayList<ArrayList<String>> children) {
		mInflater = LayoutInflater.from(context);
		mGroups = groups;
		mChildren = children;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChildren.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildren.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// The list hands back a row it inflated earlier when it can, so only a null convertView
		// needs a new inflate. The text is set either way, since the row may have shown another
		// question.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_layout, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tvGroup)).setText(mGroups.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// As with groups, a recycled row is reused. The answer is then loaded as UTF-8 HTML with
		// no base URL.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.child_layout, parent, false);
		}
		((WebView) convertView.findViewById(R.id.wvChild)).loadDataWithBaseURL(null,
				(String) getChild(groupPosition, childPosition), "text/html", "utf-8", null);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Answers can't be selected, so tapping one fires no child click.
		return false;
	}
}
