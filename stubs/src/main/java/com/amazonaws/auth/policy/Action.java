// Stand-in for the cloud SDK's policy action type: a named action of an access policy.
package com.amazonaws.auth.policy;

public interface Action {
    String getActionName();
}
