// Stand-in for the Umeng social SDK's SocializeEntity: the share subject a post listener is told
// about; here it only names the service's descriptor.
package com.umeng.socialize.bean;

public class SocializeEntity {

	private final String mDescriptor;

	public SocializeEntity(String descriptor) {
		mDescriptor = descriptor;
	}

	@Override
	public String toString() {
		return "SocializeEntity[" + mDescriptor + "]";
	}
}
