/*
 * Writes text lines to a file, each optionally prefixed with a bracketed timestamp and indented by
 * two spaces per indent() level. Until open() succeeds, and after close(), writeLine drops lines
 * without notice. Write errors are swallowed.
 */
package it.up.core.tools;

import it.up.core.utils.DateTimeUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class LogFile
{
	private FileWriter m_oFileWriter;
	private BufferedWriter m_oWriter;
	private boolean m_bAddTimestamp;
	private String m_szIndentation;
	
	public LogFile()
	{
		m_oFileWriter = null;
		m_oWriter = null;
		m_bAddTimestamp = true;
		m_szIndentation = "";
	}
	
	public boolean open(String szFileName, boolean bTruncate)
	{	
		boolean bResult = true;
		if (m_oWriter != null)
			close();
		try {
			// The second FileWriter argument is append mode, so bTruncate true starts an empty
			// file and false appends to it.
			m_oFileWriter = new FileWriter(szFileName, !bTruncate);
		} catch (IOException e) {
			m_oFileWriter = null;
			return false;
		}
		m_oWriter = new BufferedWriter(m_oFileWriter);
		return bResult;
	}
	
	public synchronized void indent()
	{
		m_szIndentation = m_szIndentation + "  ";
	}
	
	public synchronized void unindent()
	{
		// Removes one two-space level and never goes below no indentation.
		if (m_szIndentation.length() > 2)
			m_szIndentation = m_szIndentation.substring(2);
		else
			m_szIndentation = "";
	}

	public synchronized void writeLine(String szText)
	{
		if (m_oWriter != null) {
			if (m_bAddTimestamp) {
				try {
					m_oWriter.write("[");
					m_oWriter.write(DateTimeUtils.dateToString(new Date(), DateTimeUtils.Format.FormatVisibleDateTimeYearFirst));
					m_oWriter.write("] ");
				} catch (IOException e) {

				}
			}
			try {
				if (!m_szIndentation.isEmpty())
					m_oWriter.write(m_szIndentation);				
				m_oWriter.write(szText);
				m_oWriter.write("\n");
			} catch (IOException e) {

			}
			try {
				// Flushing after every line puts it in the file even if close() is never called.
				m_oWriter.flush();
			} catch (IOException e) {
				
			}
		}
	}
	
	public void close()
	{
		if (m_oWriter != null) {
			try {
				m_oWriter.close();
			} catch (IOException e) {

			}
			// Both fields are reset, so a later close() or open() finds nothing still open.
			m_oWriter = null;
		}
		if (m_oFileWriter != null) {
			try {
				m_oFileWriter.close();
				
			} catch (IOException e) {
				
			}
			m_oFileWriter = null;
		}
	}
	
	public void setAddTimestamp(boolean bAdd) { m_bAddTimestamp = bAdd; }
}
