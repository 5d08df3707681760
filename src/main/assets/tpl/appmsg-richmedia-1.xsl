<?xml version="1.0" encoding="UTF-8"?>
<!-- App message, engine "richmedia" (RichMediaEngine and its todo, email and lucky-money kinds): the payload, then
     "##" SEPERETOR "##", then the display text. The payload is <messages> with one <message> an article (each <message>
     child of the engine element, or the engine element itself): an element for each child that names a value (title, des,
     url, pic, time), holding that value. The display text is the message's own text. -->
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
    <xsl:template match="/">
        <xsl:variable name="e" select="(//engines/engine[@t = 'richmedia' or @t = 'todo' or @t = 'email' or @t = 'luckymoney'])[1]"/>
        <messages>
            <xsl:for-each select="$e/message | $e[not(message)]">
                <message>
                    <xsl:for-each select="*[@id]">
                        <xsl:element name="{local-name()}"><xsl:call-template name="value"><xsl:with-param name="ref" select="."/></xsl:call-template></xsl:element>
                    </xsl:for-each>
                </message>
            </xsl:for-each>
        </messages>
        <xsl:text>##&#x7de;&#x271;&#x610;##</xsl:text>
        <xsl:value-of select="(//text[engines])[1]/@c"/>
    </xsl:template>
</xsl:stylesheet>
