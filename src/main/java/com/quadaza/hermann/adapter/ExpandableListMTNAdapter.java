/*
 * Adapts a list of header strings and a map from each header to its child strings into an
 * expandable list, one group per header. Every count and item is reached through the header at the
 * group's position, so the header list fixes the order and the map supplies the content. Group and
 * child rows both go through the private text helper, which reuses a given row view or inflates
 * the matching layout and then sets its text.
 */
package com.quadaza.hermann.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.quadaza.hermann.mps.R;

import java.util.HashMap;
import java.util.List;

/**
 * Shows each header of a plan's details dialog, with the texts kept under that header as its
 * children.
 */
public class ExpandableListMTNAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> listDataHeader;
    /**
     * Keyed by the header strings themselves, so each header in listDataHeader needs an entry here
     * for the child lookups below to find a list.
     */
    private final HashMap<String, List<String>> listDataChild;

    public ExpandableListMTNAdapter(Context context, List<String> listDataHeader,
                                    HashMap<String, List<String>> listDataChild) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Two-step lookup: position to header text, then header text to its child list. Two
        // headers with the same text therefore share one child list.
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
        // Ids are plain positions and hasStableIds reports false, so a child id is unique only
        // within its own group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return text(R.layout.list_group, (String) getGroup(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        return text(R.layout.list_item, (String) getChild(groupPosition, childPosition), convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View text(int layout, String texte, View convertView, ViewGroup parent) {
        // A recycled convertView is reused as it is. The cast expects both list_group and
        // list_item to inflate to a TextView at their root.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layout, parent, false));
        view.setText(texte);
        return view;
    }
}
