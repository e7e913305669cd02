/*
 * Runs one HTTP request with HttpURLConnection on an AsyncTask pool thread, and reports state,
 * upload progress, download progress and completion to listeners on the UI thread. Callers set the
 * request up through setters. start() then copies that setup into a WorkerTaskData snapshot, which
 * the background WorkerTask reads and fills in with the response code, result, error text and
 * received data. Background progress travels through publishProgress as integer codes, and
 * onProgressUpdate turns them back into HttpRequest callbacks; each callback is dropped unless it
 * comes from the task the request currently owns. When the task ends, by finishing or by
 * cancellation, onWorkerTaskTerminated copies the snapshot's outcome into the request fields and
 * fires the completion listener.
 */
package it.up.core.net.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import it.up.core.net.request.Request;
import it.up.core.tools.ByteArray;
import it.up.core.tools.task.Task;
import it.up.core.utils.StringUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The outcome fields (result, error, response code and message, output data) are written only in
 * onWorkerTaskTerminated, so they describe the last finished run. Setters called while a run is
 * active do not affect that run, because start() has already copied their values.
 */
public class HttpRequest extends Request {
	
	/**
	 * Called on the UI thread once for each run that ends while its task is still owned by this
	 * request, after the outcome fields have been filled in.
	 */
	public interface HttpRequestCompletionListener
	{
		void onHttpRequestCompleted( HttpRequest oRequest ) ;
	}
	
	/**
	 * Called only when the state reported by the worker differs from the one last stored, so
	 * repeated reports of the same state produce a single call.
	 */
	public interface HttpRequestStateChangeListener
	{
		void onHttpRequestStateChange( HttpRequest oRequest ) ;
	}
	
	/**
	 * Each run first reports 0 read bytes, then makes one call after every non-empty chunk of at
	 * most 1024 bytes, passing the running total.
	 */
	public interface HttpRequestDownloadProgressListener 
	{
		/**
		 * Will be called on the UI thread
		 * @param iReadBytes The amount of bytes received from the server
		 * @param iTotalExpectedBytes The total amount of expected bytes, as advertised by the server. Lower than zero if unknown.
		 */
		void onHttpRequestDownloadProgress( HttpRequest oRequest, int iReadBytes, int iTotalExpectedBytes ) ;
	}

	/**
	 * Each run first reports 0, then makes one call per chunk of at most 1024 bytes; for example,
	 * 2500 bytes of input report 0, 1024, 2048 and 2500.
	 */
	public interface HttpRequestUploadProgressListener 
	{
		/**
		 * Will be called on the ui thread
		 * @param iWrittenBytes amount of bytes written to the server
		 * @param iTotalBytesToWrite amount of bytes to write (all data)
		 */
		void onHttpRequestUploadProgress( HttpRequest oRequest, int iWrittenBytes, int iTotalBytesToWrite ) ;
	}
	
	/**
	 * Aborted is only the value before any run has ended. start() seeds each run as Failed with
	 * "Task incomplete", so a run that exits without setting another outcome reports that failure.
	 */
	public enum Result
	{
		Aborted,
		Failed,
		Succeded
	}

	/**
	 * OutputIgnore also skips setDoInput and the whole read phase, so the response code and
	 * message keep their defaults. OutputDiscard still reads the body to its end and drops each
	 * chunk.
	 */
	public enum OutputMethod
	{
		/**
		 * The request will be done but the output data will not be read
		 */
		OutputIgnore,
		/**
		 * The request will be done and output will be discarded, the memory used by the connection will be freed as soon as possibile
		 */
		OutputDiscard,
		/**
		 * The request will be done and output will be written to a file
		 */
		OutputToFile,
		/**
		 * The request will be done and output will be concatenated to an internal byte array, containing all received data
		 */
		OutputToBuffer
	}

	/**
	 * doInBackgroundConnect turns each value into the matching request method string and uses GET
	 * for anything unmatched.
	 */
	public enum Method
	{
		Post, Get, Delete
	}
	
	private Result						m_eResult = Result.Aborted ;
	private String						m_szError = "" ;
	private int							m_iResponseCode = 0 ;
	private String						m_szResponseMessage = "" ;
	private URL							m_oURL = null ;
	private Method						m_eMethod = Method.Get ;
	private OutputMethod				m_eOutputMethod = OutputMethod.OutputToBuffer ;
	private String						m_szContentType = "" ;
	private String						m_szCookie = "" ;
	/**
	 * When non-null, the run enables output, sets fixed-length streaming to its size and writes
	 * its bytes before reading; when null, no body is sent.
	 */
	private ByteArray					m_oInputData = null ;
	private String 						m_szOutputFileName = "" ;
	/**
	 * When true and output goes to a file, data is written to a side file that is renamed to the
	 * output name only on success. A failed or aborted run therefore leaves no partial file at
	 * that name.
	 */
	private boolean						m_bUseTemporaryFile = true ;
	private ByteArray					m_oOutputData = null ;
	/**
	 * Milliseconds, applied to both the connect timeout and the read timeout of the connection.
	 */
	private int							m_iConnectTimeout = 30000 ;
	private State						m_eState = State.Disconnected ;
	/**
	 * Used only to reach the power service when the wake lock is enabled.
	 */
	private Context						m_oContext = null ;
	private boolean						m_bUseWakeLock = true ;
	
	/**
	 * Non-null while a run is active. start() refuses to begin another run until it is cleared,
	 * and every worker callback is dropped unless it comes from this exact task.
	 */
	private WorkerTask					m_oWorkerTask = null ;
	/**
	 * Snapshot shared with the worker thread: it carries the setup in and the outcome back, and
	 * the request reads it only after the task has ended.
	 */
	private WorkerTaskData				m_oWorkerData = null ;
	private Object						m_oUserTag = null ;
	
	/**
	 * Built on the background thread for onBackgroundThreadPostProcessOutputData; whatever the
	 * override leaves in these fields replaces the run's output data, result and error.
	 */
	public class PostProcessDataParams
	{
		public ByteArray 	oOutputData ;
		public Result		eResult ;
		public String		szError ;
	}
	
	/**
	 * Built for onBackgroundThreadPostProcessOutputFile with the final output file name; the
	 * override's result and error replace the run's outcome.
	 */
	public class PostProcessFileParams
	{
		public String		szFilePath ;
		public Result		eResult ;
		public String		szError ;
	}
	
	private HttpRequestCompletionListener	m_oCompletionListener = null ;
	private HttpRequestDownloadProgressListener m_oDownloadProgressListener = null ;
	private HttpRequestUploadProgressListener m_oUploadProgressListener = null ;
	private HttpRequestStateChangeListener m_oStateChangeListener = null ;
	
	/**
	 * The context must be non-null while the wake lock stays enabled, since the worker calls
	 * getSystemService on it.
	 */
	public HttpRequest( Context oContext )
	{
		m_oContext = oContext ;
	}
	
	public Object userTag()
	{
		return m_oUserTag ;
	}
	
	public void setUserTag( Object oTag )
	{
		m_oUserTag = oTag ;
	}

	public void setUseTemporaryFile( boolean bUseTemporaryFile )
	{
		m_bUseTemporaryFile = bUseTemporaryFile ;
	}
	
	public boolean useTemporaryFile()
	{
		return m_bUseTemporaryFile ;
	}
	
	public void setStateChangeListener( HttpRequestStateChangeListener oListener )
	{
		m_oStateChangeListener = oListener ;
	}
	
	public void setCompletionListener( HttpRequestCompletionListener oListener )
	{
		m_oCompletionListener = oListener ;
	}
	
	public void setDownloadProgressListener( HttpRequestDownloadProgressListener oListener )
	{
		m_oDownloadProgressListener = oListener ;
	}

	public void setUploadProgressListener( HttpRequestUploadProgressListener oListener )
	{
		m_oUploadProgressListener = oListener ;
	}
	
	/**
	 * @return The result of the task, which by default is Result.Aborted. Guaranteed to have a valid value only into the completion handler
	 */
	public Result		result() { return m_eResult ; }
	
	/**
	 * @return An empty string or the error reason. Guaranteed to have a valid value only into the complete handler
	 */
	public String		error() { return m_szError ; }
	
	public int			responseCode() { return m_iResponseCode ; }
	
	public String		responseMessage() { return m_szResponseMessage ; }
	
	public Method		method() { return m_eMethod ; }
	
	public void			setMethod( Method eMethod ) { m_eMethod = eMethod ; }
	
	public URL			url() { return m_oURL ; }
	
	public boolean		useWakeLock() { return m_bUseWakeLock ; }
	
	public void			setUseWakeLock( boolean bUse ) { m_bUseWakeLock = bUse ; }
	
	public void			setURL( URL oURL ) { m_oURL = oURL ; }
	
	/**
	 * A malformed string sets the URL to null. A run started that way calls openConnection on
	 * null, and the setup catch turns that into a Failed result with a "Connection setup failed"
	 * error.
	 */
	public void			setURL( String szURL ) { try { m_oURL = new URL( szURL ) ; } catch( Exception e ) { m_oURL = null ; } }
	
	public OutputMethod outputMethod() { return m_eOutputMethod ; }
	
	public void			setOutputMethod( OutputMethod eMethod ) { m_eOutputMethod = eMethod ; }
	
	public String		contentType() { return m_szContentType ; }
	
	public void			setContentType( String szContentType ) { m_szContentType = szContentType ; }
	
	public String		cookie() { return m_szCookie ; }
	
	public void			setCookie( String szCookie ) { m_szCookie = szCookie ; }
	
	public ByteArray	inputData() { return m_oInputData ; }
	
	public void			setInputData( ByteArray oArray ) { m_oInputData = oArray ; }
	
	public String		outputFileName() { return m_szOutputFileName ; }
	
	public void			setOutputFileName( String szFileName ) { m_szOutputFileName = szFileName ; }
	
	public ByteArray	outputData() { return m_oOutputData ; }
	
	public int			connectTimeout() { return m_iConnectTimeout ; }
	
	public void			setConnectTimeout( int iValue ) { m_iConnectTimeout = iValue ; }
	
	@Override
	public void abort()
	{
		this.abort( false ) ;
	}
	
	/**
	 * Cancels the running task, so AsyncTask delivers onCancelled and the completion listener
	 * receives whatever outcome the worker had recorded. With bCancelCallbacks true, the listeners
	 * are dropped and the task reference is cleared. The later termination then no longer matches
	 * m_oWorkerTask, and no further callback of that run reaches a listener. Does nothing when no
	 * run is active.
	 */
	public void abort( boolean bCancelCallbacks )
	{
		if( m_oWorkerTask != null )
		{
			if( bCancelCallbacks == true )
			{
				m_oCompletionListener = null ;
				m_oDownloadProgressListener = null ;
				m_oUploadProgressListener = null ;
				m_oStateChangeListener = null ;
			}
			
			m_oWorkerTask.cancel( true ) ;
			
			if( bCancelCallbacks == true )
			{				
				m_oWorkerTask = null ;
				m_oWorkerData = null ;
			}
		}
	}
	
	@Override
	public boolean start()
	{
		// Returns false without doing anything if a run is already active. Otherwise it marks the
		// task running and copies every setting into a fresh WorkerTaskData, so later setter calls
		// only affect the next run.
		boolean bReturn = false ;
		
		if( m_oWorkerTask == null )
		{
			this.setTaskState( Task.TaskState.Running ) ;
			m_oWorkerData = new WorkerTaskData() ;
			m_oWorkerData.oRequest = this ;
			m_oWorkerData.oURL = m_oURL ;
			m_oWorkerData.eMethod = m_eMethod ;
			m_oWorkerData.szContentType = m_szContentType ;
			m_oWorkerData.szCookie = m_szCookie ;
			m_oWorkerData.eOutputMethod = m_eOutputMethod ;
			m_oWorkerData.oInputData = m_oInputData ;
			m_oWorkerData.szOutputFileName = m_szOutputFileName ;
			m_oWorkerData.bUseTemporaryFile = m_bUseTemporaryFile ;
			m_oWorkerData.iConnectTimeout = m_iConnectTimeout ;
			m_oWorkerData.bUseWakeLock = m_bUseWakeLock ;
			m_oWorkerData.oContext = m_oContext ;
		
			// Seeds the outcome as a failure, so any path that returns early without recording a
			// result still reports one.
			m_oWorkerData.eResult = Result.Failed ;
			m_oWorkerData.szError = "Task incomplete" ;
			
			m_oWorkerTask = new WorkerTask( this ) ;
			try
			{
				// THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing on
				// AsyncTask's serial executor.
				m_oWorkerTask.executeOnExecutor( WorkerTask.THREAD_POOL_EXECUTOR, m_oWorkerData ) ;
				bReturn = true ;
			}
			
			catch( Exception e )
			{
				// If the executor rejects the task, the run is undone and marked finished, and
				// start() returns false without any listener being called.
				m_oWorkerData = null ;
				m_oWorkerTask = null ;
				this.setTaskState( Task.TaskState.Finished ) ;
			}
		}
		
		return bReturn ;
	}
	
	/**
	 * Ignores reports from a task that is no longer the current one, such as a task dropped by
	 * abort(true).
	 */
	private void onWorkerTaskStateChange( WorkerTask oTask, State eState )
	{
		if( m_oWorkerTask == oTask )
		{
			if( m_eState != eState )
			{
				m_eState = eState ;
				if( m_oStateChangeListener != null ) m_oStateChangeListener.onHttpRequestStateChange( this ) ;
			}
		}
	}
	
	private void onWorkerTaskDownloadProgress( WorkerTask oTask, int iReadBytes, int iTotalExpectedBytes )
	{
		if( m_oWorkerTask == oTask )
		{
			if( m_oDownloadProgressListener != null ) m_oDownloadProgressListener.onHttpRequestDownloadProgress( this, iReadBytes, iTotalExpectedBytes ) ;
		}
	}

	private void onWorkerTaskUploadProgress( WorkerTask oTask, int iWrittenBytes, int iTotalBytesToWrite )
	{
		if( m_oWorkerTask == oTask )
		{
			if( m_oUploadProgressListener != null ) m_oUploadProgressListener.onHttpRequestUploadProgress( this, iWrittenBytes, iTotalBytesToWrite ) ;
		}
	}
	
	/**
	 * Runs on the UI thread from onPostExecute or onCancelled. It copies the snapshot's outcome
	 * into the request fields, or records an internal failure if the snapshot was dropped.
	 */
	private void onWorkerTaskTerminated( WorkerTask oTask )
	{
		if( m_oWorkerTask == oTask )
		{
			if( m_oWorkerData == null )
			{
				m_eResult = Result.Failed ;
				m_szError = "Internal error: worker data lost" ;
				m_oOutputData = null ;
			}
			
			else
			{
				m_iResponseCode = m_oWorkerData.iResponseCode ;
				m_szResponseMessage = m_oWorkerData.szResponseMessage ;
				m_eResult = m_oWorkerData.eResult ;
				m_szError = m_oWorkerData.szError ;
				m_oOutputData = m_oWorkerData.oOutputData ;
				m_oWorkerData = null ;
			}
			
			// The task is cleared before the completion listener runs, so the listener can call
			// start() again and have it accepted.
			m_oWorkerTask = null ;
			if( m_oCompletionListener != null ) m_oCompletionListener.onHttpRequestCompleted( this ) ;
			this.setTaskState( Task.TaskState.Finished ) ;
		}
	}
	
	/**
	 * Empty by default. A subclass override runs on the worker thread only after a successful
	 * OutputToBuffer run, and may replace the data or turn the result into a failure.
	 */
	protected void onBackgroundThreadPostProcessOutputData( PostProcessDataParams oParams )
	{
		
	}

	/**
	 * Empty by default. It is called on the worker thread only after a successful OutputToFile
	 * run, once any written file sits under its final name.
	 */
	protected void onBackgroundThreadPostProcessOutputFile( PostProcessFileParams oParams )
	{
		
	}
	
	public enum State
	{
		Disconnected,
		Connecting,
		SendingData,
		ReceivingData
	}

	/**
	 * Performs the connection, upload and download on a pool thread. Each publishProgress call
	 * sends an array whose first value is one of the PUBLISH_PROGRESS codes, followed either by a
	 * STATE code or by a byte count and a total. onProgressUpdate, on the UI thread, maps these
	 * back onto the owning request.
	 */
	private class WorkerTask extends AsyncTask<WorkerTaskData,Integer,Integer>
	{
		//DEFINITIONS
		private final int PUBLISH_PROGRESS_READ_BYTES = 0 ;
		private final int PUBLISH_PROGRESS_WRITTEN_BYTES = 1 ;
		private final int PUBLISH_PROGRESS_STATE_CHANGE = 2 ;

		private final int STATE_DISCONNECTED = 0 ;
		private final int STATE_CONNECTING = 1 ;
		private final int STATE_SENDING_DATA = 2 ;
		private final int STATE_RECEIVING_DATA = 3 ;

		//PRIVATE VARIABLES
		HttpRequest m_oRequest = null ;
		
		public WorkerTask( HttpRequest oRequest )
		{
			m_oRequest = oRequest ;
		}
		
		/**
		 * Streams the whole input ByteArray in chunks of at most 1024 bytes, flushing after each,
		 * and returns true only when every byte was written and the stream closed. A failure
		 * records Failed with the exception message. A cancellation between chunks records Aborted
		 * and returns false, which makes the caller skip the read phase.
		 */
		private boolean doInBackgroundWriteData( WorkerTaskData oData, HttpURLConnection oConnection )
		{
			boolean bResult = false ;
			OutputStream oStream = null ;
			
			try
			{
				oStream = oConnection.getOutputStream() ;
			}
			
			catch( Exception ex )
			{
				oData.eResult = Result.Failed ;
				oData.szError = new StringBuilder().append( "Writing to server failed: " ).append( ex.getMessage() ).toString() ;
				return bResult ;
			}
			
			if( oStream != null )
			{
				int iTotalLen = oData.oInputData.size() ;
				this.publishProgress( PUBLISH_PROGRESS_WRITTEN_BYTES, 0, iTotalLen ) ;
				int iWritten = 0 ;
				int iToWrite ;
				
				do
				{
					// Checked at the top of the loop, so an input of size 0 ends at once with
					// success.
					if( iWritten >= iTotalLen ) //all data written, done!
					{
						bResult = true ;
						break ;
					}
					
					iToWrite = iTotalLen - iWritten ;
					// With 2500 bytes the chunks are 1024, 1024 and 452.
					if( iToWrite > 1024 ) iToWrite = 1024 ;
					//write chunk bytes data
					try
					{
						oStream.write( oData.oInputData.buffer(), iWritten, iToWrite ) ;
						oStream.flush() ;
					}
					
					catch( Exception ex )
					{
						oData.eResult = Result.Failed ;
						oData.szError = new StringBuilder().append( "Writing to server failed: " ).append( ex.getMessage() ).toString() ;
						try { oStream.close() ; } catch( Exception ex1 ) { }
						return bResult ;
					}
					
					iWritten += iToWrite ;
					this.publishProgress( PUBLISH_PROGRESS_WRITTEN_BYTES, iWritten, iTotalLen ) ;
					
					// Cancellation is checked only after a chunk, so a write already in progress
					// completes first.
					if( this.isCancelled() == true )
					{
						oData.eResult = Result.Aborted ;
						oData.szError = "" ;
						break ;
					}
				}
				
				while( true ) ;
				
				try
				{
					oStream.close() ;
				}
				
				catch( Exception ex )
				{
					// A close error after a complete write counts as a failure; after an abort it
					// is ignored, so the Aborted outcome stays.
					if( bResult == true ) //closing failed after all data was written
					{
						oData.eResult = Result.Failed ;
						oData.szError = new StringBuilder().append( "Writing to server failed: " ).append( ex.getMessage() ).toString() ;
						bResult = false ;
					}
				}
			}
			
			else
			{
				oData.eResult = Result.Failed ;
				oData.szError = new StringBuilder().append( "Writing to server failed: bad output stream" ).toString() ;
			}
			return bResult ;
		}
		
		/**
		 * Opens the output file lazily on the first received chunk and appends each chunk to it,
		 * so a response with an empty body never creates the file.
		 */
		private boolean doInBackgroundWriteOutputDataToFile( WorkerTaskData oData, byte[] aBytes, int iLength )
		{
			boolean bResult = false ;
			
			//open/create the target file
			if( oData.oFileOutputStream == null )
			{
				File fOutput = null ;
				if( oData.bUseTemporaryFile == true )
				{
					// The side file name is the output name followed by ".uphttprtmp" and two
					// rounded random values, each printed as 0.0 or 1.0.
					oData.szTemporaryOutputFileName = new StringBuilder( String.valueOf( oData.szOutputFileName ) ).append( ".uphttprtmp" ).append( Double.toString( Math.round( Math.random() ) ) ).append( Double.toString( Math.round( Math.random() ) ) ).toString() ;
					fOutput = new File( oData.szTemporaryOutputFileName ) ;
				}
				else
				{
					fOutput = new File( oData.szOutputFileName ) ;
				}
				
				//make sure the target directory exists
				try
				{
					// Errors while creating the parent directory are ignored here; if the
					// directory is still missing, opening the stream below fails and is reported.
					File fParentDir = fOutput.getParentFile() ;
					if( fParentDir != null ) fParentDir.mkdirs() ;
				}
				
				catch( Exception ex ) { }
				
				// Deletes any existing file at that path so the new stream starts empty.
				if( fOutput.exists() == true ) fOutput.delete() ;
				try
				{
					oData.oFileOutputStream = new FileOutputStream( fOutput ) ;
				}
				
				catch( Exception ex )
				{
					oData.eResult = Result.Failed ;
					oData.szError = new StringBuilder().append( "Failed to open the target file: " ).append( ex.getMessage() ).toString() ;
					return bResult ;
				}
			}
			
			//write the block
			try
			{
				oData.oFileOutputStream.write( aBytes, 0, iLength ) ;
				bResult = true ;
			}
			
			catch( Exception ex )
			{
				oData.eResult = Result.Failed ;
				oData.szError = new StringBuilder().append( "Failed to write to the target file: " ).append( ex.getMessage() ).toString() ;
			}
			
			return bResult ;
		}
		
		/**
		 * Creates the buffer on first use, so a response with an empty body leaves oOutputData
		 * null.
		 */
		private boolean doInBackgroundWriteOutputDataToBuffer( WorkerTaskData oData, byte[] aBytes, int iLength )
		{
			if( oData.oOutputData == null ) oData.oOutputData = new ByteArray() ;
			oData.oOutputData.write( aBytes, 0, iLength ) ;
			return true ;
		}
		
		/**
		 * Routes one received chunk according to the output method. Returns false only when
		 * writing the chunk failed, with the error already recorded by the writer.
		 */
		private boolean doInBackgroundHandleOutputData( WorkerTaskData oData, byte[] aBytes, int iLength )
		{
			boolean bResult = false ;
			
			switch( oData.eOutputMethod )
			{
			case OutputDiscard:
			case OutputIgnore:
				break ;
				
			case OutputToFile:
				if( doInBackgroundWriteOutputDataToFile( oData, aBytes, iLength ) != true ) return bResult ;
				break ;
				
			case OutputToBuffer:
				if( doInBackgroundWriteOutputDataToBuffer( oData, aBytes, iLength ) != true ) return bResult ;
				break ;
				
			// Unmatched output methods are treated like OutputToBuffer.
			default:
				if( doInBackgroundWriteOutputDataToBuffer( oData, aBytes, iLength ) != true ) return bResult ;
				break ;
			}
			
			return true ;
		}
		
		/**
		 * Opens the response stream, rejects status codes of 400 and above, then reads in
		 * 1024-byte chunks until the end of the stream, passing each chunk on and reporting
		 * progress. Returns true only when the stream reached its end. Failures record Failed and
		 * cancellation records Aborted; both return false.
		 */
		private boolean doInBackgroundReadData( WorkerTaskData oData, HttpURLConnection oConnection )
		{
			boolean bResult = false ;
			InputStream oStream = null ;
			
			//open the input stream
			if( oConnection == null )
			{
				oData.szError = "Internal error: null connection object" ;
			}
			
			else
			{
				try
				{
					oStream = oConnection.getInputStream() ;
				}
				
				catch( EOFException ex )
				{
					// This case records only an error message and leaves the result that start()
					// seeded, which is still Failed at this point.
					oData.szError = "Reading data from server failed: the server has closed the connection" ;
					return bResult ;
				}
				
				catch( Exception ex )
				{
					// The status code and message are fetched separately so that the error text
					// includes them whenever the connection can still supply them, for example an
					// exception message followed by "(404 Not Found)".
					oData.eResult = Result.Failed ;
					String szSaneError = "could not retrieve response code or message" ;
					try
					{
						szSaneError = new StringBuilder( Integer.toString( oConnection.getResponseCode() ) ).append( " " ).append( oConnection.getResponseMessage() ).toString() ;
					}
					
					catch( Exception ex1 ) { }
					
					String szMsg = ex.getMessage() ;
					// A null or empty exception message becomes "Unknown error".
					if( szMsg == null || szMsg.length() < 1 ) szMsg = "Unknown error" ;
					oData.szError = new StringBuilder().append( "Reading data from server failed: " ).append( szMsg ).append( " (" ).append( szSaneError ).append( ")" ).toString() ;
					return bResult ;
				}
				
				if( oStream == null ) //problems
				{
					oData.eResult = Result.Failed ;
					oData.szError = "Reading data from server failed: bad output stream" ;
				}
				
				else
				{
					int iTotalLen = -1 ;
					
					try
					{
						oData.iResponseCode = oConnection.getResponseCode() ;
						oData.szResponseMessage = oConnection.getResponseMessage() ;
						// Even when the stream opened, a status of 400 or above ends the run as
						// Failed with the code and message, and the body is not read.
						if( oData.iResponseCode >= 400 ) //we detected some server side errror
						{
							oData.eResult = Result.Failed ;
							oData.szError = new StringBuilder().append( "Server reported " ).append( Integer.toString( oConnection.getResponseCode() ) ).append( " " ).append( oConnection.getResponseMessage() ).toString() ;
							return bResult ;
						}
					}
					
					catch( Exception ex )
					{
						oData.eResult = Result.Failed ;
						oData.szError = "Could not read response code from server" ;
						return bResult ;
					}
					
					// Stays at -1 when the length is unknown or cannot be read, and listeners
					// receive that value as the expected total.
					try { iTotalLen = oConnection.getContentLength() ; } catch( Exception ex ) { }
					
					byte[] oBuffer = new byte[1024] ;
					int iTotalRead = 0, iRead ;
					
					this.publishProgress( PUBLISH_PROGRESS_READ_BYTES, 0, iTotalLen ) ;
					
					do
					{
						try
						{
							iRead = oStream.read( oBuffer, 0, 1024 ) ; //wait for a chunk of 1k
						}
						
						catch( Exception ex )
						{
							oData.eResult = Result.Failed ;
							oData.szError = new StringBuilder().append( "Reading from server failed: " ).append( ex.getMessage() ).toString() ;
							try { oStream.close() ; } catch( Exception ex1 ) { }
							return bResult ;
						}

						// read returns -1 at the end of the stream, which is the only successful
						// exit from the loop.
						if( iRead < 0 ) //done
						{
							bResult = true ;
							break ;
						}
						
						if( iRead > 0 )
						{
							if( this.doInBackgroundHandleOutputData( oData, oBuffer, iRead ) != true ) //handle received data
							{
								try { oStream.close() ; } catch( Exception ex1 ) { }
								return bResult ;
							}
							
							iTotalRead += iRead ;
							this.publishProgress( PUBLISH_PROGRESS_READ_BYTES, iTotalRead, iTotalLen ) ;
						}
						else //no data? Let's sleep for other 30 milliseconds
						{
							// A zero-length read pauses 30 milliseconds before trying again.
							try { Thread.sleep( 30 ) ; } catch( Exception ex ) { }
						}
						
						// Checked after every read, so a blocking read must return before the
						// abort is noticed.
						if( this.isCancelled() == true )
						{
							oData.eResult = Result.Aborted ;
							oData.szError = "" ;
							break ;
						}
					}
					
					while( true ) ;
					
					try { oStream.close() ; } catch( Exception ex1 ) { }					
				}
			}

			return bResult ;
		}
		
		/**
		 * Runs the upload phase when there is input. Then, unless the task was cancelled or
		 * OutputIgnore is set, it runs the download phase. A failing phase returns at once,
		 * keeping the outcome it recorded.
		 */
		private void doInBackgroundWriteAndReadData( WorkerTaskData oData, HttpURLConnection oConnection )
		{
			//send the input data if we have some
			if( oData.oInputData != null ) //we got some data to send
			{
				this.publishProgress( PUBLISH_PROGRESS_STATE_CHANGE, STATE_SENDING_DATA ) ;
				if( this.doInBackgroundWriteData( oData, oConnection ) != true ) return ;
			}
			
			if( this.isCancelled() == true ) //we aborted, set the result accordingly
			{
				oData.eResult = Result.Aborted ;
				oData.szError = "" ;
			}
			
			else //write task done, see what the server has to say
			{
				if( oData.eOutputMethod != OutputMethod.OutputIgnore )
				{
					this.publishProgress( PUBLISH_PROGRESS_STATE_CHANGE, STATE_RECEIVING_DATA ) ;
					if( this.doInBackgroundReadData( oData, oConnection ) != true ) return ;
				}
				
				// Covers a cancellation that arrives after the read phase finished, or while
				// reading is skipped.
				oData.eResult = this.isCancelled() ? Result.Aborted : Result.Succeded ;
				oData.szError = "" ;
			}
		}
		
		/**
		 * Opens and configures the connection and runs the write and read phases. It then closes
		 * the output file and either renames the side file to the final name on success or deletes
		 * it otherwise. Always returns 0, since iResult is never reassigned; the outcome travels
		 * in oData.
		 */
		protected Integer doInBackgroundConnect( WorkerTaskData oData )
		{
			Integer iResult = 0 ;
			HttpURLConnection oConnection = null ;
			
			this.publishProgress( PUBLISH_PROGRESS_STATE_CHANGE, STATE_CONNECTING ) ;
			
			//connect to peer
			try
			{
				oConnection = (HttpURLConnection)oData.oURL.openConnection() ;
				
				if( oData.oInputData != null ) //we got some input data, prepare for writing
				{
					oConnection.setDoOutput( true ) ;
					// Fixed-length streaming makes the connection send the body with a
					// Content-Length equal to the input size instead of buffering it whole.
					oConnection.setFixedLengthStreamingMode( oData.oInputData.size() ) ;
				}
				
				if( oData.eOutputMethod != OutputMethod.OutputIgnore ) oConnection.setDoInput( true ) ;

				if( oData.szContentType != null && oData.szContentType.length() > 0 ) oConnection.setRequestProperty( "Content-Type", oData.szContentType ) ;
				// "Connection: close" asks the server not to keep the connection alive after this
				// response.
				oConnection.setRequestProperty( "Connection", "close" ) ;
				switch( oData.eMethod )
				{
				case Post:
					oConnection.setRequestMethod( "POST" ) ;
					break ;
				
				case Get:
					oConnection.setRequestMethod( "GET" ) ;
					break ;
				
				case Delete:
					oConnection.setRequestMethod( "DELETE" ) ;
					break ;
				
				default:
					oConnection.setRequestMethod( "GET" ) ;
					break ;
				}
				 
				// The cookie is added only when non-empty, as is the Content-Type above.
				if( oData.szCookie != null && oData.szCookie.length() > 0 ) oConnection.addRequestProperty( "Cookie", oData.szCookie ) ;
				oConnection.setConnectTimeout( oData.iConnectTimeout ) ;
				oConnection.setReadTimeout( oData.iConnectTimeout ) ;
			}
			
			catch( Exception ex )
			{
				oData.eResult = Result.Failed ;
				oData.szError = new StringBuilder().append( "Connection setup failed: " ).append( ex.getMessage() ).toString() ;
				return iResult ;
			}
			
			if( this.isCancelled() == true ) //we aborted, set the result accordingly
			{
				oData.eResult = Result.Aborted ;
				oData.szError = "" ;
			}
			
			else
			{
				this.doInBackgroundWriteAndReadData( oData, oConnection ) ;
				
				// The file stream exists only if at least one chunk was written to a file.
				if( oData.oFileOutputStream != null )
				{
					try
					{
						oData.oFileOutputStream.close() ;
					}
					
					catch( Exception ex )
					{
						oData.eResult = Result.Failed ;
						oData.szError = new StringBuilder().append( "Failed to propertly close output file: " ).append( ex.getMessage() ).toString() ;
						try { oConnection.disconnect() ; } catch( Exception ex1 ) { }
						return iResult ;
					}
					
					// The side file is renamed only when the run Succeded, and the real output
					// file is deleted first so the rename can take its place. On Failed or Aborted
					// the side file is deleted. Without a side file, whatever was written stays at
					// the output name whatever the outcome.
					if( oData.bUseTemporaryFile == true && StringUtils.isNullOrEmpty( oData.szTemporaryOutputFileName ) == false )
					{
						if( oData.eResult == Result.Succeded ) //clean up, rename output file if all went ok
						{
							File fRealOutput = new File( oData.szOutputFileName ) ;
							if( fRealOutput.exists() == true ) fRealOutput.delete() ;
							File fCurrentOutput = new File( oData.szTemporaryOutputFileName ) ;
							if( fCurrentOutput.renameTo( fRealOutput ) != true )
							{
								oData.eResult = Result.Failed ;
								oData.szError = "Failed to rename the temporary output file" ;
								try { oConnection.disconnect() ; } catch( Exception ex1 ) { }
								return iResult ;
							}
						}
						
						else //clean up, delete temporary output file
						{
							File fTemp = new File( oData.szTemporaryOutputFileName ) ;
							if( fTemp.exists() == true ) fTemp.delete() ;
						}
					}
				}
			}
			
			try { oConnection.disconnect() ; } catch( Exception ex1 ) { }
			return iResult ;
		}

		/**
		 * Checks the parameter array and holds a partial wake lock while the connection runs. It
		 * then reports Disconnected and hands a successful buffer or file result to the request's
		 * post-processing hook before releasing the lock. Returns -1 when no data object was
		 * passed.
		 */
		@Override
		protected Integer doInBackground( WorkerTaskData... aData )
		{
			Integer returnValue ;
			if( aData == null ) returnValue = -1 ;
			else if( aData.length < 1 ) returnValue = -1 ;
			else
			{
				WorkerTaskData oData = aData[0] ;
				if( oData == null ) returnValue = -1 ;
				else
				{
					//acquire the wake lock if requested
					PowerManager pm = null ;
					if( oData.bUseWakeLock == true ) pm = (PowerManager)oData.oContext.getSystemService( Context.POWER_SERVICE ) ;
					PowerManager.WakeLock wl = null ;
					if( pm != null ) wl = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, new StringBuilder( "HttpRequestWakeLock:" ).append( this.toString() ).toString() ) ;
					// The partial wake lock keeps the CPU running for the whole exchange and is
					// released only after post-processing.
					if( wl != null ) wl.acquire() ;
					
					//do the dirty work
					returnValue = this.doInBackgroundConnect( oData ) ;
					
					//notify the disconnected state once the job is done
					this.publishProgress( PUBLISH_PROGRESS_STATE_CHANGE, STATE_DISCONNECTED ) ; 
					
					//postprocess the output data, if any
					if( oData.eResult == Result.Succeded )
					{
						// Disconnected is published before post-processing, so state listeners can
						// see it while the hook is still running. Post-processing runs only on
						// success, and OutputDiscard and OutputIgnore have no hook.
						switch( oData.eOutputMethod )
						{
						case OutputToFile:
							PostProcessFileParams oPostProcessParams = new PostProcessFileParams() ;
							oPostProcessParams.szFilePath = oData.szOutputFileName ;
							oPostProcessParams.eResult = oData.eResult ;
							oPostProcessParams.szError = "" ;
							oData.oRequest.onBackgroundThreadPostProcessOutputFile( oPostProcessParams ) ;
							oData.eResult = oPostProcessParams.eResult ;
							oData.szError = oPostProcessParams.szError ;
							break ;
							
						case OutputToBuffer:
							PostProcessDataParams oPostProcessDataParams = new PostProcessDataParams() ;
							oPostProcessDataParams.oOutputData = oData.oOutputData ;
							oPostProcessDataParams.eResult = oData.eResult ;
							oPostProcessDataParams.szError = "" ;
							oData.oRequest.onBackgroundThreadPostProcessOutputData( oPostProcessDataParams ) ;
							oData.oOutputData = oPostProcessDataParams.oOutputData ;
							oData.eResult = oPostProcessDataParams.eResult ;
							oData.szError = oPostProcessDataParams.szError ;
							break ;
						}
					}
					
					//release the wake lock
					if( wl != null ) wl.release() ;
				}
			}
			
			return returnValue ;
		}

		@Override
		protected void onProgressUpdate( Integer... aValues )
		{
			super.onProgressUpdate( aValues ) ;
			
			// aValues[0] selects the progress kind. Byte reports carry the count and total in
			// aValues[1] and aValues[2]; state reports carry the STATE code in aValues[1].
			switch( aValues[0] )
			{
			case PUBLISH_PROGRESS_READ_BYTES:
				m_oRequest.onWorkerTaskDownloadProgress( this, aValues[1], aValues[2] ) ;
				break ;
				
			case PUBLISH_PROGRESS_STATE_CHANGE:
				switch( aValues[1] )
				{
				case STATE_CONNECTING:
					m_oRequest.onWorkerTaskStateChange( this, State.Connecting ) ;
					break ;
					
				case STATE_DISCONNECTED:
					m_oRequest.onWorkerTaskStateChange( this, State.Disconnected ) ;
					break ;
					
				case STATE_RECEIVING_DATA:
					m_oRequest.onWorkerTaskStateChange( this, State.ReceivingData ) ;
					break ;
					
				case STATE_SENDING_DATA:
					m_oRequest.onWorkerTaskStateChange( this, State.SendingData ) ;
					break ;
				}
				
				break ;
				
			case PUBLISH_PROGRESS_WRITTEN_BYTES:
				m_oRequest.onWorkerTaskUploadProgress( this, aValues[1], aValues[2] ) ;
				break ;
			}
			
		}

		@SuppressLint("NewApi")
		@Override
		protected void onCancelled( Integer value )
		{
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so both routes
			// end in onWorkerTaskTerminated and each run is finalized once.
			super.onCancelled( value ) ;
			m_oRequest.onWorkerTaskTerminated( this ) ;
		}

		@Override
		protected void onPostExecute( Integer value )
		{
			super.onPostExecute( value ) ;
			m_oRequest.onWorkerTaskTerminated( this ) ;
		}
	}
	
	/**
	 * Holds one run's copy of the setup plus the worker's scratch state and outcome. It is written
	 * by the worker thread and read by the request only after the task ends.
	 */
	private class WorkerTaskData
	{
		HttpRequest oRequest 						= null ;
		
		URL oURL 									= null ;
		HttpRequest.Method eMethod 					= HttpRequest.Method.Get ;
		String szContentType 						= "" ;
		String szCookie 							= "" ;
		/**
		 * start() overwrites this OutputDiscard default with the request's output method.
		 */
		HttpRequest.OutputMethod eOutputMethod 		= HttpRequest.OutputMethod.OutputDiscard ;
		ByteArray oInputData 						= null ;
		String szOutputFileName 					= "" ;
		boolean bUseTemporaryFile					= true ;
		/**
		 * Set only when a side file is opened; otherwise it stays empty, which makes the rename
		 * step skip.
		 */
		String szTemporaryOutputFileName			= "" ;
		Context oContext							= null ;
		boolean bUseWakeLock 						= true ;
		int iConnectTimeout 						= 30000 ; //30 seconds

		FileOutputStream oFileOutputStream 			= null ;
		ByteArray oOutputData 						= null ;
		
		/**
		 * Filled only once the response stream has opened; otherwise they stay 0 and empty.
		 */
		int iResponseCode							= 0 ;
		String szResponseMessage					= "" ;
		Result eResult								= Result.Failed ;
		String szError								= "" ;
	}
}
