/*
 * Holds one reset outcome: success, error code, remaining count, timestamps and unknown flag.
 */
package com.calrorex.npcmonitortest.license

data class ResetKeyResult(val ok:Boolean,val error:String?=null,val remaining:Int?=null,val nextAvailableAt:String?=null,val quotaRefreshAt:String?=null,val outcomeUnknown:Boolean=false)
