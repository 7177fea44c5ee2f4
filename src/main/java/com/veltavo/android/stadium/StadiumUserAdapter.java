/*
 * Shows users grouped into keyed sections (friends, follows, others, current) as one flat list,
 * where each section owns a list of User. Positions are flat indexes over the sections joined in
 * order; getCount, getItem, getSectionForPosition and getPositionForSection all walk the sections
 * and add up their sizes. The overridden a and b methods turn a section key into a title and
 * background drawable, using two static maps, and c inflates or reuses a row bound through
 * StadiumUserCard. setSections and clearSections replace the whole list and notify, while
 * addOtherUsers appends a placeholder user to the others section.
 */
package com.veltavo.android.stadium;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.foound.widget.a;
import com.veltavo.android.model.User;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StadiumUserAdapter extends a {
    private LayoutInflater inflater;
    private Context context;

    /**
     * List order is display order; each key must appear in sectionTitles and sectionIcons for the
     * header code to find a title and an icon.
     */
    private List<Pair<String, List<User>>> sections = new ArrayList<Pair<String, List<User>>>();
    private static final Map<String, String> sectionTitles = new HashMap<String, String>();
    private static final Map<String, Integer> sectionIcons = new HashMap<String, Integer>();

    static {
        sectionTitles.put("friends", "Friends");
        sectionIcons.put("friends", R.drawable.title_friends);
        sectionTitles.put("follows", "People you Follow");
        sectionIcons.put("follows", R.drawable.title_following);
        sectionTitles.put("others", "InGame Users");
        sectionIcons.put("others", R.drawable.title_others);
        sectionTitles.put("current", "You");
        sectionIcons.put("current", R.drawable.title_current);
    }

    @SuppressWarnings("deprecation")
    public StadiumUserAdapter(Context c, LayoutInflater inflater) {
        context = c;
        this.inflater = inflater;
    }


    @Override
    protected void e(int section) {
    }

    @Override
    protected void a(View v, int section, boolean title) {
        // When title is true the header is shown with the key's title and icon, and otherwise it
        // is hidden, so a recycled row never keeps an old header.
        if (title) {
            v.findViewById(R.id.stadium_list_header).setVisibility(View.VISIBLE);
            TextView tv = (TextView) v.findViewById(R.id.stadium_list_header);

            // The section argument goes through getSectionForPosition, so it is treated as a flat
            // position when looking up the key.
            String category = getSections()[getSectionForPosition(section)];
            tv.setText(sectionTitles.get(category));
            tv.setBackgroundResource(sectionIcons.get(category));
        } else {
            v.findViewById(R.id.stadium_list_header).setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void b(View v, int section, int position) {
        TextView tv = (TextView) v;
        String category = getSections()[getSectionForPosition(section)];
        tv.setText(sectionTitles.get(category));
        tv.setBackgroundDrawable(context.getResources().getDrawable(sectionIcons.get(category)));
    }

    @Override
    public View c(int i, View view, ViewGroup parent) {
        View v;
        StadiumUserCard usercard;

        // A new row stores its StadiumUserCard in the tag, and a recycled row reuses it.
        if (view == null) {
            v = inflater.inflate(R.layout.row_stadium_user, null);
            usercard = new StadiumUserCard(context, v);
            v.setTag(usercard);
        } else {
            v = view;
            usercard = (StadiumUserCard) v.getTag();
        }

        User u = getItem(i);

        usercard.bindUser(u);

        return v;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void clearSections() {
        this.sections = new ArrayList<Pair<String, List<User>>>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int x = 0; x < sections.size(); x++) {
            count += sections.get(x).second.size();
        }
        return count;
    }

    public int getPositionForSection(int section) {
        // Out-of-range sections are clamped to the first or last section
        if (section < 0) section = 0;
        // Example with section sizes 2, 3 and 1: section 2 returns 5, section 9 is clamped to 2
        // and also returns 5, and -1 returns 0. With no sections the loop never runs and 0 is
        // returned.
        if (section >= sections.size()) section = sections.size() - 1;
        int c = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (section == i) {
                return c;
            }
            c = c + sections.get(i).second.size();
        }
        return 0;
    }

    public int getSectionForPosition(int position) {
        int n = 0;
        for (int i = 0; i < sections.size(); i++) {
            // With sizes 2, 3 and 1, position 4 lies in the range 2 to 4 and gives section 1; a
            // position of 6 or more gives -1.
            if (position >= n && position < n + sections.get(i).second.size()) {
                return i;
            }
            n = n + +sections.get(i).second.size();
        }
        return -1;
    }

    public User getItem(int i) {
        int n = 0;
        for (int a = 0; a < sections.size(); a++) {
            if (i >= n && i < n + sections.get(a).second.size()) {
                // Subtracting n turns the flat index into an index within the section; indexes out
                // of range return null.
                return (sections.get(a).second.get(i - n));
            }
            n += sections.get(a).second.size();
        }
        return null;
    }

    public String[] getSections() {
        String[] sec = new String[sections.size()];

        for (int i = 0; i < sections.size(); i++) {
            sec[i] = sections.get(i).first;
        }

        return sec;
    }

    public void setSections(List<Pair<String, List<User>>> newSections) {
        // The caller's list is kept, not copied, so later changes to it, including those made by
        // addOtherUsers, change the adapter.
        this.sections = newSections;

        notifyDataSetChanged();
    }

    /**
     * Only the first section keyed others gets the placeholder; if there is none, a new section is
     * appended at the end.
     */
    public void addOtherUsers(int count) {
        boolean found = false;

        // check to see if 'others' group already exists
        for (Pair<String, List<User>> section : sections) {
            if (section.first.equals("others")) {
                addPrivateUser(section, count);
                found = true;

                break;
            }
        }

        if (!found) {
            // create others group here
            Pair<String, List<User>> section = new Pair<String, List<User>>("others", new ArrayList<User>());
            sections.add(section);
            addPrivateUser(section, count);
        }
    }

    private void addPrivateUser(Pair<String, List<User>> section, int count) {
        User privateUser = new User();

        // A count of 1 gives "1 Private User" and a count of 3 gives "3 Private Users"; the
        // placeholder has only its name set.
        privateUser.setName(count + " Private User" + (count == 1 ? "" : "s"));

        section.second.add(privateUser);
    }
}
