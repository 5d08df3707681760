<?xml version="1.0" encoding="UTF-8"?>
<!-- App message, engine "richmedia", shared (RichMediaEngine.render): the article at position #index# (1 the first; the
     engine's <message> children, or the engine element itself) as the share XML ShareMessage.parseArticleXml reads:
     title, digest (des), thumb_url (pic), content_url (url). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>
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
    <xsl:template name="field">
        <xsl:param name="article"/>
        <xsl:param name="from"/>
        <xsl:param name="to"/>
        <xsl:for-each select="$article/*[local-name() = $from][1]">
            <xsl:element name="{$to}"><xsl:call-template name="value"><xsl:with-param name="ref" select="."/></xsl:call-template></xsl:element>
        </xsl:for-each>
    </xsl:template>
    <xsl:template match="/">
        <xsl:variable name="e" select="(//engines/engine[@t = 'richmedia' or @t = 'todo' or @t = 'email' or @t = 'luckymoney'])[1]"/>
        <xsl:variable name="article" select="($e/message | $e[not(message)])[#index#]"/>
        <msg>
            <xsl:call-template name="field"><xsl:with-param name="article" select="$article"/><xsl:with-param name="from" select="'title'"/><xsl:with-param name="to" select="'title'"/></xsl:call-template>
            <xsl:call-template name="field"><xsl:with-param name="article" select="$article"/><xsl:with-param name="from" select="'des'"/><xsl:with-param name="to" select="'digest'"/></xsl:call-template>
            <xsl:call-template name="field"><xsl:with-param name="article" select="$article"/><xsl:with-param name="from" select="'pic'"/><xsl:with-param name="to" select="'thumb_url'"/></xsl:call-template>
            <xsl:call-template name="field"><xsl:with-param name="article" select="$article"/><xsl:with-param name="from" select="'url'"/><xsl:with-param name="to" select="'content_url'"/></xsl:call-template>
        </msg>
    </xsl:template>
</xsl:stylesheet>
