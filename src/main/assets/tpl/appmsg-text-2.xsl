<?xml version="1.0" encoding="UTF-8"?>
<!-- App message, engine "text" (TextEngine): the text of the message, which is both its payload and its display text.
     The values the engine element names, in order, one a line; without any, the message's own text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text" encoding="UTF-8"/>
    <!-- the value an engine element stands for: the contents element with its id (a link: its address, an image: its url, any other: its c text); an element without id stands for its own text -->
    <xsl:key name="content" match="contents/*" use="@id"/>
    <xsl:template name="value">
        <xsl:param name="ref"/>
        <xsl:variable name="c" select="key('content', $ref/@id)[1]"/>
        <xsl:choose>
            <xsl:when test="not($ref/@id)"><xsl:value-of select="$ref"/></xsl:when>
            <xsl:when test="local-name($c) = 'url' and $c/@ref"><xsl:value-of select="$c/@ref"/></xsl:when>
            <xsl:when test="local-name($c) = 'url'"><xsl:value-of select="$c/selector[1]/@ref"/></xsl:when>
            <xsl:when test="local-name($c) = 'img'"><xsl:value-of select="$c/@url"/></xsl:when>
            <xsl:otherwise><xsl:value-of select="$c/@c"/></xsl:otherwise>
        </xsl:choose>
    </xsl:template>
    <xsl:template match="/">
        <xsl:variable name="refs" select="(//engines/engine[@t = 'text'])[1]//*[@id]"/>
        <xsl:choose>
            <xsl:when test="$refs">
                <xsl:for-each select="$refs"><xsl:if test="position() &gt; 1"><xsl:text>&#10;</xsl:text></xsl:if><xsl:call-template name="value"><xsl:with-param name="ref" select="."/></xsl:call-template></xsl:for-each>
            </xsl:when>
            <xsl:otherwise><xsl:value-of select="(//text[engines])[1]/@c"/></xsl:otherwise>
        </xsl:choose>
    </xsl:template>
</xsl:stylesheet>
