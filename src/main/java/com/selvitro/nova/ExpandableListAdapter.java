/*
 * Feeds an ExpandableListView from three collections given to the constructor. The first is an
 * ordered list of header strings. The other two are maps keyed by those strings: one holds each
 * group's child labels, the other the values that go with them at the same positions. Every child
 * lookup goes from group position to header string to map list to child position. So both maps
 * need an entry for each header, with lists of equal length and order. Row views are inflated once
 * and then reused through convertView.
 */
package com.selvitro.nova;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter of the status popup: one group per status group, one child per status. A child row
 * shows the status name in lblListItem and keeps its value in the hidden listid.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String> listDataHeader;
    private final HashMap<String, List<String>> listDataChild;
    /**
     * Read only by getChildView. Its list for a header must line up with listDataChild's: child 2
     * of a group shows label 2 and value 2.
     */
    private final HashMap<String, List<String>> listDataChildId;

    public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listDataChild, HashMap<String, List<String>> listDataChildId) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
        this.listDataChildId = listDataChildId;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no entry in listDataChild makes get return null, and this line then throws
        // NullPointerException.
        return listDataChild.get(listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group, so children of different groups share ids.
        // hasStableIds returning false keeps the list from relying on them.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // attachToRoot is false, so the parent's layout params apply while the list itself adds
        // the row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.lblListHeader)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Both text views are set on every call, so a reused row never keeps the label or value of
        // the child it showed before.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.lblListItem)).setText((String) getChild(groupPosition, childPosition));
        ((TextView) convertView.findViewById(R.id.listid)).setText(listDataChildId.get(listDataHeader.get(groupPosition)).get(childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
