/*
 * Builds a sectioned list of users in three groups, received requests, friends and sent requests,
 * each introduced by a header row. Each add method appends a header item built from the first user
 * added to that group, then a normal item for that user, so rows appear in the order the add
 * methods are called. getItemViewType maps each item's header flag and relationship string to a
 * UserViewType ordinal. getView inflates a layout for that type and attaches a UserListViewHolder
 * whose accept, decline or delete controls are wired to the listeners passed to the constructor.
 */
package com.veltavo.android.userlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.veltavo.android.holders.UserListViewHolder;
import com.veltavo.android.model.User;
import com.veltavo.android.ui.UserListItem;
import com.veltavo.gherbo.R;

public class UserListAdapter extends ArrayAdapter<UserListItem> {

    private LayoutInflater inflater;

    private int thumbWidth;
    private int thumbHeight;

    private View.OnClickListener onDeleteClick;
    private View.OnClickListener onAcceptClick;
    private View.OnClickListener onDeclineClick;

    /**
     * Each flag turns false once its group's header has been added, so each add method inserts its
     * header only with its first user.
     */
    private boolean firstFriendHeader = true;
    private boolean firstSentHeader = true;
    private boolean firstPendingHeader = true;

    /**
     * When false, newly inflated rows get no accept, decline or delete wiring.
     */
    private boolean rowButtonsEnabled = true;

    public UserListAdapter(Context context, LayoutInflater inflater, int thumbWidth, int thumbHeight,
                           View.OnClickListener onDeleteClick, View.OnClickListener onAcceptClick, View.OnClickListener onDeclineClick) {
        // Resource 0 is passed because getView inflates its own layouts for each view type.
        super(context, 0);
        this.inflater = inflater;
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;

        this.onDeleteClick = onDeleteClick;
        this.onAcceptClick = onAcceptClick;
        this.onDeclineClick = onDeclineClick;
    }

    /**
     * The header item wraps the same user, and getItemViewType reads that user's relationship, so
     * a first user with "pending_friend" yields a FRIEND_PENDING_HEADER followed by a
     * FRIEND_PENDING row.
     */
    public void addPendingFriend(User user) {
        if (firstPendingHeader) {
            super.add(new UserListItem(user, true));
            firstPendingHeader = false;
        }
        super.add(new UserListItem(user, false));
    }

    public void addFriend(User user) {
        if (firstFriendHeader) {
            super.add(new UserListItem(user, true));
            firstFriendHeader = false;
        }
        super.add(new UserListItem(user, false));
    }

    public void addSentRequest(User user) {
        if (firstSentHeader) {
            super.add(new UserListItem(user, true));
            firstSentHeader = false;
        }
        super.add(new UserListItem(user, false));
    }

    /**
     * Counts the rows of the chosen type and, only if there are none, removes the first header of
     * that type; for example, once the last received request is removed, its header goes too, and
     * sent-request headers are never handled here.
     */
    public void removeEmptyHeader(boolean isPending) {
        UserListItem.UserViewType userViewType , headerType;
        if(isPending){
            userViewType = UserListItem.UserViewType.FRIEND_PENDING;
            headerType = UserListItem.UserViewType.FRIEND_PENDING_HEADER;
        }else {
            userViewType = UserListItem.UserViewType.FRIEND;
            headerType = UserListItem.UserViewType.FRIEND_HEADER;
        }
        //count type of view
        int count =0;
        for (int i=0; i < getCount(); i++) {
            // The view type is an enum ordinal, so values() turns it back into the constant for
            // comparison.
            if (UserListItem.UserViewType.values()[getItemViewType(i)] == userViewType) {
                count++;
            }
        }

        //if there are no item of this type, and the header exist remove the header
        for (int i=0; i < getCount(); i++) {
            if (UserListItem.UserViewType.values()[getItemViewType(i)] == headerType
                    && count == 0) {
                // Removing shifts later positions, so the loop stops after the first match.
                remove(getItem(i));
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        UserListItem contact = getItem(position);
        // A null item, or a relationship other than the three strings, falls through to FRIEND; a
        // null relationship throws.
        if (contact != null) {
            if (contact.isHeader()) {
                if (contact.getRelationship().equals("pending_friend_sent")) {
                    return UserListItem.UserViewType.FRIEND_PENDING_SENT_HEADER.ordinal();
                }

                if (contact.getRelationship().equals("pending_friend")) {
                    return UserListItem.UserViewType.FRIEND_PENDING_HEADER.ordinal();
                }

                if (contact.getRelationship().equals("friend")) {
                    return UserListItem.UserViewType.FRIEND_HEADER.ordinal();
                }
            } else {
                if (contact.getRelationship().equals("pending_friend_sent")) {
                    return UserListItem.UserViewType.FRIEND_PENDING_SENT.ordinal();
                }

                if (contact.getRelationship().equals("pending_friend")) {
                    return UserListItem.UserViewType.FRIEND_PENDING.ordinal();
                }

                if (contact.getRelationship().equals("friend")) {
                    return UserListItem.UserViewType.FRIEND.ordinal();
                }
            }
        }
        return UserListItem.UserViewType.FRIEND.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        // Matches the enum size, so every ordinal returned by getItemViewType is a valid recycling
        // bucket.
        return UserListItem.UserViewType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserListViewHolder holder;
        // Layouts and listeners are set up only for new views; ListView recycles a view only into
        // a row of the same type, so the stored holder and its wiring still fit.
        if (convertView == null) {
            switch (UserListItem.UserViewType.values()[getItemViewType(position)]) {
                case FRIEND_PENDING_SENT_HEADER:
                    convertView = inflater.inflate(R.layout.header_sent_requests, null);
                    holder = new UserListViewHolder(getContext(), convertView, thumbWidth, thumbHeight);
                    break;
                case FRIEND_PENDING_HEADER:
                    convertView = inflater.inflate(R.layout.header_pending_requests, null);
                    holder = new UserListViewHolder(getContext(), convertView, thumbWidth, thumbHeight);
                    break;
                case FRIEND_HEADER:
                    convertView = inflater.inflate(R.layout.header_friends, null);
                    holder = new UserListViewHolder(getContext(), convertView, thumbWidth, thumbHeight);
                    break;
                case FRIEND_PENDING_SENT:
                    convertView = inflater.inflate(R.layout.user_row, null);
                    holder = new UserListViewHolder(getContext(), convertView, thumbWidth, thumbHeight);
                    break;
                // pending_received
                case FRIEND_PENDING:
                    convertView = inflater.inflate(R.layout.user_row, null);
                    holder = new UserListViewHolder(getContext(), convertView, thumbWidth, thumbHeight);
                    // Only received-request rows get accept and decline; sent-request rows get
                    // neither control.
                    if (rowButtonsEnabled) {
                        holder.enableAccept();
                        holder.acceptButton.setOnClickListener(onAcceptClick);
                        holder.denyButton.setOnClickListener(onDeclineClick);
                    }
                    break;
                case FRIEND:
                // Any other enum value also gets the friend row with its delete control.
                default:
                    convertView = inflater.inflate(R.layout.user_row, null);
                    holder = new UserListViewHolder(getContext(), convertView, thumbWidth, thumbHeight);
                    if (rowButtonsEnabled) {
                        holder.enableDelete();
                        holder.deleteIcon.setOnClickListener(onDeleteClick);
                    }
                    break;
            }

            convertView.setTag(holder);
        } else {
            holder = (UserListViewHolder) convertView.getTag();
        }

        // Runs for both new and recycled views, so each row shows its current item's data.
        holder.bind(getItem(position));

        return convertView;
    }
}
