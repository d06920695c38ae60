// Stand-in for the old Umeng SNS SDK's UMSNSException: a failed share.
package com.umeng.api.sns;

public class UMSNSException extends Exception {
}
