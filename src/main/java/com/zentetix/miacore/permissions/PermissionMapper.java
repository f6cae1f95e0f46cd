/*
 * Maps the nine runtime permission groups to concrete permissions. getPermissionGroups lists the
 * groups with codes 1 to 9, and getPermissionsFromGroup expands one group name into its members,
 * each with a hex code whose high digit repeats the group's code. PermissionManager keeps the
 * group list and Request expands only the names found in it.
 */
package com.zentetix.miacore.permissions;

import android.Manifest;
import android.annotation.TargetApi;

import java.util.ArrayList;

/**
 * Tells lint to check this class as if built for API 23, the level that introduced runtime
 * permission requests.
 */
@TargetApi(23)
public class PermissionMapper {

    /**
     * Platform group names that callers pass to buildRequest; Request compares them, ignoring
     * case, with the names in getPermissionGroups.
     */
    public final static String PHONE = Manifest.permission_group.PHONE;
    public final static String SMS = Manifest.permission_group.SMS;
    public final static String CALENDAR = Manifest.permission_group.CALENDAR;
    public final static String STORAGE = Manifest.permission_group.STORAGE;
    public final static String CONTACTS = Manifest.permission_group.CONTACTS;
    public final static String SENSORS = Manifest.permission_group.SENSORS;

    public final static String CAMERA = Manifest.permission_group.CAMERA;
    public final static String LOCATION = Manifest.permission_group.LOCATION;
    public final static String MICROPHONE = Manifest.permission_group.MICROPHONE;

    /**
     * Base permission groups that need to be accounted for - No fancy stuff
     */
    public static ArrayList<Permission> getPermissionGroups()
    {
        // A new list is built on every call, so each PermissionManager gets its own copy to hold.
        ArrayList<Permission> permissionGroups = new ArrayList<>();
        // Groups are numbered in alphabetical order of name; CALENDAR's 1 reappears as the high
        // digit of its members 0x11 and 0x12.
        permissionGroups.add(new Permission(1, CALENDAR));
        permissionGroups.add(new Permission(2, CAMERA));
        permissionGroups.add(new Permission(3, CONTACTS));
        permissionGroups.add(new Permission(4, LOCATION));
        permissionGroups.add(new Permission(5, MICROPHONE));
        permissionGroups.add(new Permission(6, PHONE));
        permissionGroups.add(new Permission(7, SENSORS));
        permissionGroups.add(new Permission(8, SMS));
        permissionGroups.add(new Permission(9, STORAGE));

        return permissionGroups;
    }

    /**
     * Permission codes carry the group number in the high hex digit and the
     * position within the group in the low hex digit.
     */
    public static ArrayList<Permission> getPermissionsFromGroup(String groupName)
    {
        ArrayList<Permission> permissions = new ArrayList<>();

        // Names compare ignoring case; an unknown name matches no branch and yields an empty list,
        // while a null name throws NullPointerException.
        if(groupName.equalsIgnoreCase(CALENDAR))
        {
            // These codes double as the request codes sent to the system and matched back in
            // PermissionManager, so each must be unique across all groups.
            permissions.add(new Permission(0x11, Manifest.permission.READ_CALENDAR));
            permissions.add(new Permission(0x12, Manifest.permission.WRITE_CALENDAR));

        }else if(groupName.equalsIgnoreCase(CAMERA))
        {
            permissions.add(new Permission(0x21, Manifest.permission.CAMERA));

        }else if(groupName.equalsIgnoreCase(CONTACTS))
        {
            permissions.add(new Permission(0x31, Manifest.permission.READ_CONTACTS));
            permissions.add(new Permission(0x32, Manifest.permission.WRITE_CONTACTS));
            permissions.add(new Permission(0x33, Manifest.permission.GET_ACCOUNTS));

        }else if(groupName.equalsIgnoreCase(LOCATION))
        {
            permissions.add(new Permission(0x41, Manifest.permission.ACCESS_FINE_LOCATION));
            permissions.add(new Permission(0x42, Manifest.permission.ACCESS_COARSE_LOCATION));

        }else if(groupName.equalsIgnoreCase(MICROPHONE))
        {
            permissions.add(new Permission(0x51, Manifest.permission.RECORD_AUDIO));

        }else if(groupName.equalsIgnoreCase(PHONE))
        {
            permissions.add(new Permission(0x61, Manifest.permission.READ_PHONE_STATE));
            permissions.add(new Permission(0x62, Manifest.permission.CALL_PHONE));
            permissions.add(new Permission(0x63, Manifest.permission.READ_CALL_LOG));
            permissions.add(new Permission(0x64, Manifest.permission.WRITE_CALL_LOG));
            permissions.add(new Permission(0x65, Manifest.permission.ADD_VOICEMAIL));
            permissions.add(new Permission(0x66, Manifest.permission.USE_SIP));
            // With one hex digit for the position, a group holds at most 15 members (1 to F)
            // before codes would collide with the next group.
            permissions.add(new Permission(0x67, Manifest.permission.PROCESS_OUTGOING_CALLS));

        }else if(groupName.equalsIgnoreCase(SENSORS))
        {
            permissions.add(new Permission(0x71, Manifest.permission.BODY_SENSORS));

        }else if(groupName.equalsIgnoreCase(SMS))
        {
            permissions.add(new Permission(0x81, Manifest.permission.SEND_SMS));
            permissions.add(new Permission(0x82, Manifest.permission.RECEIVE_SMS));
            permissions.add(new Permission(0x83, Manifest.permission.READ_SMS));
            permissions.add(new Permission(0x84, Manifest.permission.RECEIVE_WAP_PUSH));
            permissions.add(new Permission(0x85, Manifest.permission.RECEIVE_MMS));

        }else if(groupName.equalsIgnoreCase(STORAGE))
        {
            permissions.add(new Permission(0x91, Manifest.permission.READ_EXTERNAL_STORAGE));
            permissions.add(new Permission(0x92, Manifest.permission.WRITE_EXTERNAL_STORAGE));

        }

        return permissions;
    }

}
