/*
 * Reads the thread header lines of a comma-separated dump format into FThread objects by
 * overriding three hooks of BaseFastThreadParser. One hook recognises a header line, one builds
 * the thread from it, and one flags lines that begin with an opening bracket.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//system Finalizer
//main, 
//(
//Reclaimer
//Monitor Ctrl-Break
//(
//"Thread-330" nid=0x0464 in Object.wait()
//InnocuousThreadGroup,
//InnocuousThread,
public class ThreadLineParser14ServiceNow extends BaseFastThreadParser{

    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser14ServiceNow.class);
    
    public static final String SYSTEM = "system";
	public static final String MAIN = "main";
	public static final String SYSTEM_COMMA = "system,";
	public static final String MAIN_COMMA = "main,";
	public static final String INNOCUOUS_COMMA = "InnocuousThreadGroup,";
	public static final String BRACKET = "(";

	@Override
    public boolean isFirstLine(String currentLine) {
        String[] tokens = currentLine.split(",");
        if(tokens == null && tokens.length == 0) return Boolean.FALSE;
        if(currentLine.startsWith(SYSTEM_COMMA) || currentLine.startsWith(MAIN_COMMA)) return Boolean.TRUE;
        
        try {
            String lastToken = tokens[tokens.length-1];
            Long.valueOf(lastToken);
            return Boolean.TRUE;
        }catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    @Override
    protected FThread parseFirstLine(String currentLine,
            PeekingIterator<String> iterator) {
        FThread thread = new FThread();
        try{
            String[] tokens = currentLine.split(",");
            if(tokens == null && tokens.length == 0) return null;
            
            // A leading system token marks a daemon; any other first token, including main, marks
            // a non-daemon.
            if(SYSTEM.equals(tokens[0])){
                thread.setDaemon(Boolean.TRUE);
            }else{
                thread.setDaemon(Boolean.FALSE);    
            }
            
            // Header lines carry no state, so every thread from this parser starts as
            // UNABLE_DETERMINE.
            thread.setState(ThreadState.UNABLE_DETERMINE);
            // With three tokens the first is skipped, as in 'main,Finalizer,8', which gives name
            // Finalizer and priority 8. Otherwise the first two tokens are the name and priority,
            // as in 'Thread-330,5'.
            if(tokens.length == 3){
                thread.setName(tokens[1]);
                thread.setPriority(tokens[2]);
            }else{
                thread.setName(tokens[0]);
                thread.setPriority(tokens[1]);
            }
        }catch (Exception e) {
            s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
        }
       
        return thread;
    }

    
    @Override
    public boolean abortProcessingThread(String currentLine) {
    	// Matches only at the very start, so a bracket after leading spaces does not count.
    	if(currentLine.startsWith(BRACKET)) return Boolean.TRUE;
        return Boolean.FALSE;
    }
}
