/*
 * Defines the accessors for one RDP connection together with the settings of its Remote Desktop
 * Gateway, so list adapters and DAOs can work with any implementation.
 */
package com.welletro.pocketcloudfree.rdp;

import android.graphics.Rect;

public interface RdpConnection {

	public String getName();

	public void setName(String name);

	public String getAddress();

	public void setAddress(String address);

	public String getMACAddress();

	public void setMACAddress(String pMACAdress);

	public String getUser();

	public void setUser(String username);

	public String getPort();

	public void setPort(String port);

	public String getPassword();

	public void setPassword(String password);

	public String getDomain();

	public void setDomain(String domain);

	/**
	 * Resolution is held both as a Rect and as separate width and height values, and nothing in
	 * this interface keeps the two in step.
	 */
	public Rect getResolution();

	public void setResolution(Rect resolution);

	public Integer getKbLayout();

	public void setKbLayout(Integer layout);

	public long getId();

	public void setId(long id);

	/**
	 * Points by id to a gateway row, matching the rdgw_id column of RdpTable; being a Long, it can
	 * be null when there is no gateway.
	 */
	public Long getRdgwId();

	public void setRdgwId(Long id);

	public Integer getSortId();

	public void setSortId(int sortId);

	public String getStatus();

	public void setStatus(String status);

	/**
	 * There is no matching setter here, so whether a connection is automatic is left to the
	 * implementation.
	 */
	public boolean isAutomatic();

	public void setWidth(int pWidth);

	public int getWidth();

	public void setHeight(int pHeight);

	public int getHeight();

	public Integer getNla();

	public void setNla(Integer nla);

	public int getFileRedirection();

	public void setFileRedirection(Integer fileRedirection);

	public Integer getConsole();

	public void setConsole(Integer console);


	// RDGW Values

	public String getRdgwHost();

	public void setRdgwHost(String pRdgwAdress);

	public String getRdgwUsername();

	public void setRdgwUsername(String pRdgwUser);

	public String getRdgwPassword();

	public void setRdgwPassword(String pRdgwPassword);

	public String getRdgwDomain();

	public void setRdgwDomain(String pRdgwDomain);

	/**
	 * Corresponds to the use_rdp_creds column of RdgwTable.
	 */
	public boolean isUsingRdpCredentials();

	public void enableRdpCredentials(boolean enable);

	public long getCreationDate();

	public void setCreationDate(long date);

	public long getRdgwCreationDate();

	public void setRdgwCreationDate(long date);

}
