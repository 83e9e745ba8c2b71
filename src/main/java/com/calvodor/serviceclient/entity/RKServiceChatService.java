/*
 * Serializable record of a service account's id, name, local thumbnail path and remote thumbnail
 * path; messages hold it as serviceObj. copyData updates it only when the ids match, so the id
 * serves as its identity. toString gives a one-line dump for logs.
 */
package com.calvodor.serviceclient.entity;

import java.io.Serializable;

/**  multimedia service number info
 * 
 */
public class RKServiceChatService implements Serializable{
	private static final String TAG = RKServiceChatService.class.getSimpleName();
	
	/**service number unique id   */
	int serviceId;
	/**service number name   */
	String serviceName;
	/**service number thumbnail */
	String serviceThumbPath;
	/**the dfs network address of service number thumbnail */
	String serviceThumbDfsPath;
	
	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceThumbPath() {
		return serviceThumbPath;
	}

	public void setServiceThumbPath(String serviceThumbPath) {
		this.serviceThumbPath = serviceThumbPath;
	}

	public String getServiceThumbDfsPath() {
		return serviceThumbDfsPath;
	}

	public void setServiceThumbDfsPath(String serviceThumbDfsPath) {
		this.serviceThumbDfsPath = serviceThumbDfsPath;
	}
	
	/**
	 * Returns false for null or a different id; when it succeeds, the serviceId assignment is a
	 * no-op because the ids are already equal.
	 */
	public boolean copyData(RKServiceChatService other) {
		if (other == null || other.serviceId != serviceId) {
			return false;
		}

		this.serviceId = other.serviceId;
		this.serviceName = other.serviceName;
		this.serviceThumbPath = other.serviceThumbPath;
		this.serviceThumbDfsPath = other.serviceThumbDfsPath;

		return true;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The remote thumbnail path is labelled "mServiceThumbAvatarDfsPath" in this output.
		sb.append(TAG).append("[serviceId=").append(serviceId).append(", serviceName=").append(serviceName).append(", serviceThumb=").append(serviceThumbPath)
				.append(", mServiceThumbAvatarDfsPath=").append(serviceThumbDfsPath).append("]");
		return sb.toString();
	}
}
