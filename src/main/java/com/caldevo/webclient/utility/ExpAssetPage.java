/*
 * Base servlet for the asset export pages: each subclass fixes a file name, optional title,
 * headers and attributes. doGet turns the searchStr parameter into the where clause of an ASSET
 * set, sorts the set by asset number and streams it through ExpAssetRecord as an attachment.
 */
package com.caldevo.webclient.utility;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.caldevo.app.util.ExpAssetRecord;
import com.caldevo.app.util.StringUtil;

import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;

/**
 * What the export pages of the asset application answer: the assets that the searchStr where
 * clause selects (made by StringUtil.string2Unicode, then encode), as an .xls of the page's
 * columns.
 */
public class ExpAssetPage extends HttpServlet {
	private final String fileName;
	private final String title;
	private final String[] headers;
	private final String[] attrs;

	/** A null title leaves the headers in row 0; a null attribute leaves its column blank. */
	protected ExpAssetPage(String fileName, String title, String[] headers, String[] attrs) {
		this.fileName = fileName;
		this.title = title;
		this.headers = headers;
		this.attrs = attrs;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			MXServer server = MXServer.getMXServer();
			MboSetRemote assetSet = server.getMboSet("ASSET", server.getSystemUserInfo());
			assetSet.setWhere(StringUtil.unicode2String(request.getParameter("searchStr")));
			assetSet.setOrderBy("assetnum");
			response.setContentType("application/vnd.ms-excel");
			response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
			new ExpAssetRecord().writeToExcel(assetSet, title, headers, attrs, response.getOutputStream());
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
