/*
 * Builds an XML description of the handler once, at construction: its name, the jar title and
 * version read from the package manifest, a description, and the Borg transaction statistics at
 * that moment. getInfo returns that fixed text. Manifest entries that are absent appear as the
 * text "null".
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.device.DeviceHandler;
import com.hp.nss.sal.device.SalDeviceHandlerInfo;
import com.hp.nss.storage.SystemId;
import com.hp.nss.util.GuidFactory;

public class BorgDeviceHandlerInfo extends SalDeviceHandlerInfo {
	
	private String myInfo;
	
	public BorgDeviceHandlerInfo(DeviceHandler dh) {
		// Each construction gets a fresh random GUID as its system id.
		super(new SystemId(GuidFactory.createGuid()),"EvaViaBorg",dh);
		StringBuffer info = new StringBuffer();
		info.append("<DeviceHandlerInfo>");
		info.append("<Name>EvaViaBorg</Name>");
		Package dhPackage = this.getClass().getPackage();		
		info.append("<jarTitle>" + dhPackage.getImplementationTitle() + "</jarTitle>");
		info.append("<Version>" + dhPackage.getImplementationVersion() + "</Version>");
		info.append("<Description>" + "This device handler communicates to CommandView using the Borg API" + "</Description>");
		info.append(BorgTransaction.getBorgStatsXml());
		info.append("</DeviceHandlerInfo>");
		myInfo = info.toString();
	}	

	public String getInfo() {
		return myInfo;
	}

}
