/*
 * Groups users around a point and reports one relation label for the group. addUser appends to the
 * group, and getRelation works out the label lazily, caching it until the next addUser. distanceTo
 * lets a caller decide which cluster a new point is closest to.
 */
package com.veltavo.android.model;

import java.util.ArrayList;
import java.util.List;

public class UserCluster {
    private float x;
    private float y;
    private List<User> users;
    private String relation;
    /**
     * userCount counts addUser calls and is not re-derived from the list.
     */
    private int userCount = 0;
    /**
     * The flag is false after any addUser, so the next getRelation or getUsers recomputes the
     * relation.
     */
    private boolean computed = false;

    public UserCluster(float x, float y) {
        this.x = x;
        this.y = y;
        users = new ArrayList<>();
        relation = "others";
    }

    /**
     * The labels rank self, then friends, then follows, then others. The first user whose
     * relationship is "self" ends the scan at once. Otherwise one friend is enough for "friends",
     * even if others are followed. Users with a null relationship count as others.
     */
    private void computeRelation() {
        boolean follows = false;
        boolean friends = false;

        for (User user : users) {
            if (user.getRelationship() != null && user.getRelationship().equals("self")) {
                relation = "self";
                computed = true;
                return;
            } else if (user.getRelationship() != null && user.getRelationship().equals("friend")) {
                friends = true;
            } else if (user.getRelationship() != null && user.getRelationship().equals("are_following_them")) {
                follows = true;
            }
        }

        if (friends)
            relation = "friends";
        else if (follows)
            relation = "follows";
        else
            relation = "others";
        computed = true;
    }

    public void addUser(User user) {
        users.add(user);
        userCount++;
        // Adding a user invalidates the cached relation, since the new user may change the label.
        computed = false;
    }

    /**
     * This is the Euclidean distance from the cluster's point. For example, a cluster at (0,0)
     * measured from (3,4) gives 5.
     */
    public float distanceTo(float x, float y) {
        return (float) Math.sqrt((x - this.x) * (x - this.x) + (y - this.y) * (y - this.y));
    }

    public String getRelation() {
        if (!computed)
            computeRelation();
        return relation;
    }

    public int getUserCount() {
        return userCount;
    }

    public List<User> getUsers() {
        // This also refreshes the relation cache, and it returns the internal list itself rather
        // than a copy.
        if (!computed)
            computeRelation();
        return users;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
