<?xml version="1.0" encoding="UTF-8"?>
<!-- CSV of the sample message type 1001: one line "messageId;name;birthDate" per person. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:s="http://www.example.org/xmlns/sample-1001/1">
    <xsl:output method="text" encoding="UTF-8"/>
    <xsl:template match="/s:message">
        <xsl:variable name="messageId" select="s:header/s:messageId"/>
        <xsl:for-each select="s:content/s:person">
            <xsl:value-of select="concat($messageId, ';', s:name, ';', s:birthDate, '&#10;')"/>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
