<?xml version="1.0" encoding="UTF-8"?>
<!-- XSL-FO stylesheet of the sample message type 1001: one page with the sender, the subject and the persons. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:fo="http://www.w3.org/1999/XSL/Format"
                xmlns:s="http://www.example.org/xmlns/sample-1001/1">
    <xsl:template match="/s:message">
        <fo:root>
            <fo:layout-master-set>
                <fo:simple-page-master master-name="A4" page-width="210mm" page-height="297mm" margin="20mm">
                    <fo:region-body/>
                </fo:simple-page-master>
            </fo:layout-master-set>
            <fo:page-sequence master-reference="A4">
                <fo:flow flow-name="xsl-region-body" font-family="Helvetica" font-size="11pt">
                    <fo:block font-size="16pt" font-weight="bold" space-after="6mm">
                        <xsl:value-of select="s:header/s:subject"/>
                    </fo:block>
                    <fo:block>Message: <xsl:value-of select="s:header/s:messageId"/></fo:block>
                    <fo:block>Sender: <xsl:value-of select="s:header/s:senderId"/></fo:block>
                    <fo:block space-after="6mm">Date: <xsl:value-of select="s:header/s:messageDate"/></fo:block>
                    <xsl:for-each select="s:content/s:person">
                        <fo:block><xsl:value-of select="s:name"/>, born <xsl:value-of select="s:birthDate"/></fo:block>
                    </xsl:for-each>
                </fo:flow>
            </fo:page-sequence>
        </fo:root>
    </xsl:template>
</xsl:stylesheet>
