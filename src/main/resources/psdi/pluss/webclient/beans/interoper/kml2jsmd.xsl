<?xml version="1.0" encoding="UTF-8"?>
<!--
  KML (without its namespace) to map graphics JSON: one geometry per Point, LineString and Polygon
  of the placemarks, in document order. A point gets its coords [x,y]; a line string or polygon
  (its outer ring) gets its coordinate text in coordToBeTreated, which KML2JSONXSLTransformer turns
  into coords.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>

	<xsl:template match="/">
		<xsl:text>{"geometries":[</xsl:text>
		<xsl:for-each select="//Placemark//*[self::Point or self::LineString or self::Polygon]">
			<xsl:if test="position() &gt; 1">,</xsl:if>
			<xsl:apply-templates select="."/>
		</xsl:for-each>
		<xsl:text>]}</xsl:text>
	</xsl:template>

	<xsl:template match="Point">
		<xsl:variable name="c" select="normalize-space(coordinates)"/>
		<xsl:variable name="rest" select="substring-after($c, ',')"/>
		<xsl:text>{"geometry":{"type":"point","coords":[</xsl:text>
		<xsl:value-of select="substring-before($c, ',')"/>
		<xsl:text>,</xsl:text>
		<xsl:choose>
			<xsl:when test="contains($rest, ',')"><xsl:value-of select="substring-before($rest, ',')"/></xsl:when>
			<xsl:otherwise><xsl:value-of select="$rest"/></xsl:otherwise>
		</xsl:choose>
		<xsl:text>]}}</xsl:text>
	</xsl:template>

	<xsl:template match="LineString">
		<xsl:text>{"geometry":{"type":"polyline","coordToBeTreated":"</xsl:text>
		<xsl:value-of select="normalize-space(coordinates)"/>
		<xsl:text>"}}</xsl:text>
	</xsl:template>

	<xsl:template match="Polygon">
		<xsl:text>{"geometry":{"type":"polygon","coordToBeTreated":"</xsl:text>
		<xsl:value-of select="normalize-space(outerBoundaryIs//coordinates)"/>
		<xsl:text>"}}</xsl:text>
	</xsl:template>
</xsl:stylesheet>
