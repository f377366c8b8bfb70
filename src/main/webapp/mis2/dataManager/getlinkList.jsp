<%@ page contentType="text/xml;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%-- The link list of DataSourceManagerServlet initLinkListDiv: its JSON, request attribute linkList. --%>
<%=request.getAttribute("linkList")%>
