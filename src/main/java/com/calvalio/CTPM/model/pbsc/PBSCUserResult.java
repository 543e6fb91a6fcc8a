/*
 * Holds a user and an error side by side as public fields.
 */
package com.calvalio.CTPM.model.pbsc;

public class PBSCUserResult {
    public PBSCUser user;
    public PBSCError error;
}
