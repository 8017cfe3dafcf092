/*
 * Kinds of call situation that YlsCallManager.getCallType derives from the call list.
 */
package com.jaltalin.linkus.constant;

public enum CallType {
    Null,
    Calling,
    Ring,
    SingleCall,
    MultiPartyRing,
    MultiPartyCall,
    CallTransfer,
    CallWaiting,
    CallWaitingRing,
    ThreeCall
}
