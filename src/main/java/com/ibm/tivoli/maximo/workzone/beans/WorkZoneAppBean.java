/*
 * Application bean that inherits all behaviour from AppBean and adds no members.
 */
package com.ibm.tivoli.maximo.workzone.beans;

import psdi.webclient.system.beans.AppBean;

public class WorkZoneAppBean extends AppBean {
	
}
