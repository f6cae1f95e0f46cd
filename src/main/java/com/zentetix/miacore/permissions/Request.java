/*
 * Holds the group names a caller asked for, the concrete permissions still to be asked, and the
 * Response collecting results; PermissionManager empties the permissions list as each one is
 * settled.
 */
package com.zentetix.miacore.permissions;

import java.util.ArrayList;

public class Request {

    private ArrayList<String> groupsRequested;
    private ArrayList<Permission> permissions;
    private Response response;

    public Request(String[] groups, Response response)
    {
        setGroupsRequested(new ArrayList<String>());
        setPermissions(new ArrayList<Permission>());
        setResponse(response);

        // Null or empty groups leave both lists empty, so the request finalizes at once.
        if(groups != null && groups.length != 0)
        {
            for(String group : groups)
            {
                groupsRequested.add(group);
                // Requires PermissionManager's instance to exist; a name matching no known group
                // is still recorded but adds no permissions.
                for (Permission systemPermission : PermissionManager.getInstance().getPERMISSIONS()) {

                    if (group.equalsIgnoreCase(systemPermission.name)) {
                        permissions.addAll(PermissionMapper.getPermissionsFromGroup(group));

                    }

                }
            }

        }

    }

    public void setGroupsRequested(ArrayList<String> groupsRequested) {
        this.groupsRequested = groupsRequested;
    }

    public ArrayList<String> getGroupsRequested() {
        return groupsRequested;
    }

    public void setPermissions(ArrayList<Permission> permissions) {
        this.permissions = permissions;
    }

    public ArrayList<Permission> getPermissions() {
        return permissions;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

}
