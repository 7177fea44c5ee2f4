package com.veltavo.android.timeline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavo.gherbo.R;

/**
 * Timeline fragment that is shown without a header
 */

public class NoHeaderTimelineFragment extends BaseTimelineFragment {
    private String excludedTypes;
    private String includedTypes;

    @Override
    protected void detachFragment() {
        populateEvent();
    }

    @Override
    public void refresh() {
        // Refreshing is disabled for this timeline

    }

    public void setTimelineId(long id) {
        // The given id is stored as maxId, the timeline's paging bound.
        maxId = id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        this.inflater = inflater;

        // These flags are set before the base view is built, so they are in place when the base
        // class reads them.
        super.includeCurated = true;
        super.includeOwn = true;

        View rootView = super.onCreateView(inflater,
                (ViewGroup) inflater.inflate(R.layout.fragment_game_social, container, false), savedInstance);


        emptyText = (TextView) rootView.findViewById(R.id.no_results_view);

        return rootView;
    }

    public void setExcludedTypes(String types) {
        excludedTypes = types;
    }

    public void setIncludedTypes(String types) {
        includedTypes = types;
    }

     /**
      * Returns the text passed to setExcludedTypes as the excluded-types value.
      */
     @Override
     protected  String buildExcludedTypes() {
         return excludedTypes;
    }

    /**
     * Returns the text passed to setIncludedTypes as the included-types value.
     */
    @Override
    protected String buildIncludedTypes() {
        return includedTypes;
    }
}
