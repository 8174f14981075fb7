package com.quadaza.hermann.adapter;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

/**
 * The details dialog's adapter for the Camtel plans: headers and their texts, as for MTN.
 */
public class ExpandableListCamtelAdapter extends ExpandableListMTNAdapter {

    /**
     * Everything, including how each header finds its texts under listDataChild, comes unchanged
     * from the MTN adapter.
     */
    public ExpandableListCamtelAdapter(Context context, List<String> listDataHeader,
                                       HashMap<String, List<String>> listDataChild) {
        super(context, listDataHeader, listDataChild);
    }
}
