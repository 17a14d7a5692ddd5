// Stand-in for Firebase's InstanceIdResult: the instance id and push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
