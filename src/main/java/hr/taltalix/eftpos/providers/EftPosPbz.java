/*
 * Runs one card-payment exchange at a time with a terminal over an EftPosComm link.
 * createTransaction readies a reused TransactionPbz, stamps it with a rolling 8-digit unique ID
 * and resets the shared ResponsePbz. startTransaction validates the request, opens the port and
 * hands all I/O to a TransactionThread. The worker sends the request, waits for acknowledgement,
 * reads the reply, checks that the reply carries the same unique ID, acknowledges it and stores a
 * return code in the response. Serial links use STX/ETX frames with an XOR check byte and ACK/NACK
 * bytes; other links are acknowledged by echoing the unique ID. While the thread field is
 * non-null, createTransaction, startTransaction, setComm and setPosTimeOut refuse to run; the
 * worker clears the field when it finishes.
 */
package hr.taltalix.eftpos.providers;

import hr.taltalix.eftpos.EftPos;
import hr.taltalix.eftpos.EftPosCommException;
import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.EftPosThreadException;
import hr.taltalix.eftpos.Response;
import hr.taltalix.eftpos.Transaction;
import hr.taltalix.eftpos.TransactionImpl;
import hr.taltalix.eftpos.comm.EftPosComm;
import hr.taltalix.eftpos.comm.EftPosCommSerial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class EftPosPbz implements EftPos {
	private Logger logger = Logger.getLogger(EftPos.class.getName());

	/**
	 * Control bytes of the terminal protocol; byteToHex shows them as tags such as <ETX> in trace
	 * logs, and on serial links STX/ETX enclose a frame and ACK/NACK confirm or reject one.
	 */
	public static final int ACK = 0x06;
	public static final int NACK = 0x15;
	public static final int STX = 0x02;
	public static final int ETX = 0x03;
	public static final int SYN = 0x05;
	public static final int FS = 0x1C;
	public static final int RS = 0x1E;

	private boolean debug = false;
	/**
	 * Keys are upper-cased on both put and get, so parameter names are case-insensitive; run reads
	 * waitBeforeClose from here.
	 */
	private Map<String, String> parameters = new HashMap<String,String>();
	
	/**
	 * Held in seconds after setPosTimeOut converts it; must be set before startTransaction, and
	 * getAuthorizationResponse turns it into a millisecond deadline.
	 */
	protected Long posTimeOut;
	protected EftPosComm commPort;
	
	protected TransactionPbz transaction = null;
	protected ResponsePbz response = null;
	/**
	 * Volatile because the worker writes it and caller threads read it; non-null means the device
	 * is busy.
	 */
	private volatile Thread thread = null;
	/**
	 * Terminal transaction ID from the last accepted reply, used as the default target of a type 9
	 * request; the worker writes it, hence the synchronized accessors.
	 */
	private String lastTransactionID = null;
	/**
	 * Incremented once per createTransaction and wrapped to 0 after 99999999, so the counter
	 * always fits the 8-character field.
	 */
	private Long uniqueTransactionID = 0L;

	private boolean serialProtocol = true;

	public EftPosPbz(EftPosComm commPort) {
		try {
			setComm(commPort);
		} catch (EftPosThreadException e) {
			commPort = null;
		}
	}

	/**
	 * The cast holds because getTransactionResponse only ever creates a ResponsePbz, lazily on
	 * first use.
	 */
	private ResponsePbz getResponse(){
		return (ResponsePbz) getTransactionResponse();
	}

	@Override
	public Transaction createTransaction(int transactionType)
			throws EftPosInvalidDataException, EftPosThreadException {
		if(null!=thread){
  		logger.warning("EFT POS PBZ: Nije uspjelo kreiranje transakcije - EftPos je zauzet");
			throw new EftPosThreadException("EftPos je zauzet...");
		}
		// One TransactionPbz object is reused, so a caller holding the earlier reference sees the
		// new type and cleared fields.
		if(null==transaction){
			transaction = new TransactionPbz(transactionType);
		} else {
			transaction.setTransactionType(transactionType);
		}

		this.uniqueTransactionID++;
		// Example: at 99999999 the increment gives 100000000, which is over the limit, so the
		// counter restarts at 0 and is padded to 8 characters by zeroFill.
		if(this.uniqueTransactionID>99999999L) this.uniqueTransactionID = 0L;
		transaction.setUniqueTransactionID(TransactionImpl.zeroFill(this.uniqueTransactionID.toString(), 8));

		transaction.setEftPos(this);
		// Transaction and response are reset here so that values from the previous exchange are
		// not read as belonging to this one.
		transaction.clear();
		transaction.setRequestID(null);
		getResponse().setRequestID(null);
		getResponse().setReturnCode(99);
		getResponse().clear();
		return transaction;
	}

	@Override
	public Transaction getCurrentTransaction() {
		return getTransaction();
	}

	private TransactionPbz getTransaction(){
		if(null==transaction) return null;
		synchronized (transaction) {
			return transaction;
		}
	}

	private synchronized String getLastTransactionID(){
		return lastTransactionID;
	}

	private synchronized void setLastTransactionID(String lastTransactionID){
		this.lastTransactionID = lastTransactionID;
	}

	@Override
	public void startTransaction() throws EftPosThreadException,
			EftPosCommException, EftPosInvalidDataException {
		if(null!=thread){
  		logger.warning("EFT POS PBZ: Nije uspjelo pokretanje transakcije - EftPos je zauzet");
			throw new EftPosThreadException("EftPos je zauzet...");
		}

		// A type 9 request without an ID falls back to the last accepted transaction ID; when an
		// explicit ID is given, the stored ID is cleared so it cannot be used again later.
		if(transaction.getTransactionType()==9){//poništavanje transakcije
			if(null==transaction.getTransactionID()){
				if(null==getLastTransactionID()){
					logger.warning("EFT POS PBZ: Transakciju "+transaction.getTransactionID()+" nije moguće poništiti, nema podataka o zadnjoj transakciji");
					throw new EftPosInvalidDataException("Transakciju "+transaction.getTransactionID()+" nije moguće poništiti ");
				}
				transaction.setTransactionID(getLastTransactionID());
			}else{
				setLastTransactionID(null);
			}
		}

		// Data and timeout are checked before the port is opened, so invalid input leaves the port
		// closed.
		transaction.checkFields();
		if(null==posTimeOut) throw new EftPosInvalidDataException("Nije definiran POS time out");
		try{
			commPort.open();
		} catch(EftPosCommException e){
			logger.warning("EFT POS ERSTE: Nije uspjelo pokretanje transakcije - "+e.getMessage());
			throw e;
		}
		try{
			// A fresh random request ID is shared by transaction and response before the thread
			// starts, so anyone polling the response can match it to this request.
			getResponse().clear();		
			getResponse().setReturnCode(5);		
			thread = new TransactionThread();
			getTransaction().setRequestID(UUID.randomUUID());
			getResponse().setRequestID(getTransaction().getRequestID());
			thread.start();
		} catch(Exception e){
			getTransaction().setRequestID(null);
			getResponse().setRequestID(null);
			logger.warning("EFT POS ERSTE: Nije uspjelo pokretanje transakcije - "+e.getMessage());
			throw new EftPosThreadException(e.getMessage());	
		}
	}

	@Override
	public void stopTransaction() throws EftPosThreadException {
		// A local copy is taken because the worker may null the field at any moment; the interrupt
		// ends the worker's next sleep with InterruptedException, which run reports as an
		// interrupted transaction.
		Thread thread = this.thread;
		if(null==thread){
  		logger.warning("EFT POS PBZ: Nije uspjelo zaustavljanje transakcije - Transakcija nije pokrenuta");
			throw new EftPosThreadException("Transakcija nije pokrenuta");
		}
	  thread.interrupt();
	}

	@Override
	public Response getTransactionResponse() {
		if(null == response){
			response = new ResponsePbz();
		}
			synchronized (response) {
			return response;
		}
	}

	@Override
	public void setComm(EftPosComm comm) throws EftPosThreadException {
		if(null!=thread){
			throw new EftPosThreadException("EftPos je zauzet...");
		}
		commPort = comm;
		// Only an EftPosCommSerial gets framed serial handling; every other link uses the ID-echo
		// variant.
		serialProtocol = comm instanceof EftPosCommSerial;
	}

	@Override
	public void setPosTimeOut(TimeUnit unit, long value)
			throws EftPosThreadException {
		if(null!=thread){
			throw new EftPosThreadException("EftPos je zauzet...");
		}
		// Converts to whole seconds and truncates, so 90000 ms becomes 90 and 1500 ms becomes 1.
		posTimeOut = TimeUnit.SECONDS.convert(value, unit);
	}

	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;

	}

	@Override
	public boolean getDebug() {
		return debug;
	}

	@Override
	public String getParameter(String name) {
		return parameters.get(name.toUpperCase());
	}

	@Override
	public void setParameter(String name,String value){
		parameters.put(name.toUpperCase(), value);		
	}
	
	public Long getUniqueTransactionID() {
		return uniqueTransactionID;
	}
	
	public boolean isSerialProtocol() {
		return serialProtocol;
	}
	
	private class TransactionThread extends Thread {
		private OutputStream os = null;
		private InputStream is = null;
	  
		/**
		 * Read timeouts set in run (10 ms while draining, 100 ms afterwards) bound each call; on
		 * non-serial links a SocketTimeoutException is mapped to -1, so the polling loops treat a
		 * quiet socket like an empty read.
		 */
		private int getCh() throws IOException {
		  int ch = -1;
		  if(isSerialProtocol()) return is.read();
			try {
				ch = is.read();
			} catch(IOException e) {
				if(e instanceof SocketTimeoutException) {
					ch = -1;
				} else throw e;	
			}
			return ch;
	  }
		
		/**
		 * Skips the first byte and the last byte; on serial links the last byte is the check byte
		 * and is appended as hex. Example: STX 'A' FS ETX 0x5E becomes A<FS><ETX><5E>. Bytes that
		 * %c cannot format fall back to <xx>.
		 */
		private String byteToHex(byte [] b){
	  	String s = "";
	  	for(int i=1;i<b.length-1;++i){
	  		if(b[i]==ETX){
	  			s +="<ETX>"; 	    		
	  		} else if(b[i]==STX && isSerialProtocol()){
	  			s +="<STX>";
	  		} else if(b[i]==FS){
	  			s +="<FS>";
	  		} else if(b[i]==ACK){
	  			s+="<ACK>";
	  		} else if(b[i]==NACK){
	  			s+="<NACK>";
	  		} else if(b[i]==RS){
	  			s+="<RS>";
	  		} else {    		    		
	  			try {
	  				s+=String.format("%c",b[i]);
	  			} catch (Exception e){
	  				s +=String.format("<%02x>", b[i]);
	  			}
	  		}  		
	  	}
	  	if(isSerialProtocol()) s+= String.format("<%02X>", b[b.length-1]);  
	  	return s;
	  }

	  
	  /**
	   * All three attempts share one deadline of posTimeOut seconds. The loop only repeats when a
	   * serial check byte is wrong, after a NACK. On a timeout it sets return code 4 and returns
	   * null; after a third bad check byte it sets code 1 and returns null.
	   */
	  private byte [] getAuthorizationResponse() throws IOException, InterruptedException  {
	  	ByteArrayOutputStream rx = new ByteArrayOutputStream();
		  long timeout = System.currentTimeMillis()+(posTimeOut*1000);
		  int n = 0;
		  int ch = -1;
		  byte [] b = null;
		  while(n++<3){
	  		rx.reset();
  		  if(isSerialProtocol()) {
	  			ch = -1;
	  			while (timeout > System.currentTimeMillis()) {
	  				sleep(1); 
	  				ch = getCh();
	  				if (ch == STX) break;
	  				if(-1!= ch) rx.write(ch);
	  			}
	  			
	  			if(rx.size()>0) logger.finest("RX: "+byteToHex(rx.toByteArray()));
	  			if (ch != STX) {
	  				logger.warning("EFT POS PBZ: Nije primljen odgovor na transkaciju (STX), isteklo je vrijeme ("+posTimeOut+" sec)");
	  				getResponse().setReturnCode(4);
	  				getResponse().setErrorText("Nije primljen odgovor (STX)");
	  				return null;
	  			}
  		    // Bytes seen before STX are only logged; the frame restarts with STX so it has the
  		    // same layout as the check-byte loop expects.
  		    rx.reset();
	  			rx.write(STX);
  		  } else rx.write(0x02);
		  	
	  		ch = -1;
  			while (timeout > System.currentTimeMillis()) {
  				sleep(1); 
  				ch = getCh();
  				if(ch!=-1) rx.write(ch);
  				if (ch == ETX) break;
  			}	  		
	  		if (ch != ETX) {
	  			if(rx.size()>0) logger.finest("RX: "+byteToHex(rx.toByteArray()));
	  			logger.warning("EFT POS PBZ: Nije primljen odgovor na transkaciju (ETX), isteklo je vrijeme ("+posTimeOut+" sec)");
	  			getResponse().setReturnCode(4);
	  			getResponse().setErrorText("Nije primljen odgovor (ETX)");
	  			return null;
	  		}	
	  			  		
		  	if(isSerialProtocol()) {
	  			ch = -1;
	  			while (timeout > System.currentTimeMillis()) {
	  				sleep(1); 
	  				ch = getCh();
	  				if(ch!=-1){
	  					rx.write(ch);
	  					break;
	  				}	
	  			}
	  			if(ch==-1) {
	  				if(rx.size()>0) logger.finest("RX: "+byteToHex(rx.toByteArray()));
	  				logger.warning("EFT POS PBZ: Nije primljen odgovor na transakciju (LCR), isteklo je vrijeme ("+posTimeOut+" sec)");
		  			getResponse().setReturnCode(4);
		  			getResponse().setErrorText("Nije primljen odgovor (LCR)");
		  			return null;
	  			}	
			  }
		  	if(!isSerialProtocol()) {
		  		// The trailing 0 fills the check-byte position, so byteToHex drops it the same way
		  		// it drops a serial check byte.
		  		rx.write(0);
  	  		if(rx.size()>0) logger.finest("RX: "+byteToHex(rx.toByteArray()));
  	  		b = rx.toByteArray();
	    		return b;
		  	} else {
  	  		if(rx.size()>0) logger.finest("RX: "+byteToHex(rx.toByteArray()));
	    		b = rx.toByteArray();
	    		// LCR is the XOR of all bytes between STX and the checksum byte
	    		byte lcr = 0;
	    		// Example: for the frame STX 0x41 ETX, the XOR covers 0x41 and ETX (0x03), giving
	    		// 0x42, which must equal the last byte.
	    		for (int i = 1; i < b.length-1; ++i) lcr = (byte) (lcr ^ b[i]);
		    	if(lcr==b[b.length-1]){
		    		return b;
		    	} else {
  	  			logger.warning("EFT POS PBZ:Nije primljen ispravan odgovor na transakciju (LCR)");
  	  			sendNACK();
  	  			b = null;
  	  			if(n==3) {
  	  				getResponse().setReturnCode(1);
  	  				getResponse().setErrorText("Nije primljen ispravan odgovor (LCR)");
  	  			}
		    	}
	    	}
		  }
		  return b;
		}  

			/**
			 * On serial a single ACK byte is sent; on a network link the reply's unique ID is
			 * echoed back, mirroring how the terminal confirmed the request in getACK.
			 */
			private void sendACK() throws IOException{
		  	if(isSerialProtocol()) {
		  		logger.finest("TX: <ACK>");
					os.write(ACK);
		  	} else {
		  		logger.finest("TX: "+getResponse().getUnqiueTransactionID());
		  		os.write(getResponse().getUnqiueTransactionID().getBytes());
					os.flush();
		  	}
		  }
			
		  /**
		   * Serial only: the NACK asks the terminal to resend, and getAuthorizationResponse then
		   * reads again under the same deadline. On a network link this does nothing.
		   */
		  private void sendNACK() throws IOException{
		  	if(isSerialProtocol()) {
		  		logger.finest("TX: <NACK>");
					os.write(NACK);
					os.flush();
		  	}
		  }

		  /**
		   * Waits up to 2 seconds. On serial it returns ACK, NACK, or the last read result when
		   * neither arrives. On a network link bytes are taken in groups of 8; a group equal to
		   * the unique ID returns ACK, and other groups are discarded. run treats any result other
		   * than ACK as a failed send.
		   */
		  private int getACK() throws InterruptedException, IOException  {
		  	ByteArrayOutputStream rx = new ByteArrayOutputStream();
			  long timeout = 0L;
			  int ch = -1;
			  String rspUniqueTransactionId;
		
		  	if(isSerialProtocol()) {
		  		timeout = System.currentTimeMillis()+2000;
		  		ch = -1;
		  		rx.reset();
		  		while (timeout > System.currentTimeMillis()) {
		  			sleep(1); 
		  			ch = getCh();
		  			if(ch!=-1) rx.write(ch);
		  			if(ch==ACK || ch == NACK) break;
		  		}
		  		if(rx.size()>0) logger.finest("RX: "+byteToHex(rx.toByteArray()));	  			
		  		return ch;		  		
		  	}	

		  	// over the network the terminal acknowledges by echoing the 8-digit unique transaction ID
		  	timeout = System.currentTimeMillis()+2000;
		  	ch = -1;
		  	rx.reset();
		  	while (timeout > System.currentTimeMillis()) {
		  		sleep(1); 

	  			ch = getCh();
	  			
	  			if(ch!=-1){
   	  			rx.write(ch);
   	  			if(rx.size()==8){
	  	  			// The zero is appended only so that byteToHex, which drops the last byte, logs
	  	  			// all eight digits; substring then removes it before the compare.
	  	  			rx.write(0);
		  	  		logger.finest("RX: "+byteToHex(rx.toByteArray()));
	  	  			rspUniqueTransactionId = rx.toString().substring(0, rx.size()-1);
		  	  		if (rspUniqueTransactionId.equals(getTransaction().getUniqueTransactionID())) {
		  	  			ch = ACK;
		  	  			break;
		  	  		}
	   	  			rx.reset();
	  	  		}
	  			}  	  		
		  	}
		  	return ch;
		  }

		
		@Override
		public void run() {
			byte [] b = null;
			byte [] toSend = null;
			ByteArrayOutputStream rx = new ByteArrayOutputStream();
			logger.info("EFT POS PBZ, COM PORT "+commPort.toString()+": Pokrenuta je transakcija");
			logger.fine(getTransaction().toString());
			
			// With debug on and transaction type 1, no bytes go to the terminal: after 5 seconds a
			// canned reply from createDebugResponse is parsed and reported.
			if(getDebug() && getTransaction().getTransactionType()==1){
				try {
					toSend = getTransaction().toByteArray();
					sleep(5000);
					try {
						getResponse().parse(getTransaction().createDebugResponse());
					} catch(EftPosInvalidDataException e){
		  			logger.warning("EFT POS PBZ: Primljen je neispravan odgovor - "+e.getMessage());
						logger.finest("TX: <NACK>");
						commPort.close();
						getResponse().setReturnCode(1);
						getResponse().setErrorText("Primljen je neispravan odgovor");
						thread = null;
						getTransaction().setRequestID(null);
						return;						
					}
					getResponse().setReturnCode(0);
					setLastTransactionID(getResponse().getTransactionID());
					logger.info("EFT POS PBZ: Primljen je DEBUG odgovor na transakciju "+getLastTransactionID());
					logger.fine(getResponse().toString());
					logger.info("EFT POS PBZ: Transakcija je potvrđena");
					commPort.close();
					thread = null;
					getTransaction().setRequestID(null);
					return;
				} catch (Exception e) {
						commPort.close();
						getResponse().setReturnCode(1);
						getResponse().setErrorText(e.getMessage());
						thread = null;
						getTransaction().setRequestID(null);
						return;
				} 
			}
			try {
				os = commPort.getOutputStream();
				is = commPort.getInputStream();
				// Draining stops at the first empty 10 ms read, so stale bytes from an earlier
				// exchange cannot be taken as this request's acknowledgement.
				commPort.setReadTimeout(TimeUnit.MILLISECONDS, 10);
				// drain whatever is still pending on the line
				int ch = 0;
				while (ch != -1) {
					sleep(1);
					ch = getCh();
					if(-1!= ch) rx.write(ch);
				}
				if(rx.size()>0) logger.finest("RX: "+byteToHex(rx.toByteArray()));
				
				try {
					toSend = getTransaction().toByteArray();
				} catch(Exception e) {
						commPort.close();
						getResponse().setReturnCode(1);
						getResponse().setErrorText(e.getMessage());
						thread = null;
						getTransaction().setRequestID(null);
						return;
				}				

				commPort.setReadTimeout(TimeUnit.MILLISECONDS, 100);
				ch = -1;
				// Up to three sends, each followed by a 2-second acknowledgement wait. A NACK
				// stops the retries and, like silence, ends the transaction with code 1.
				for(int i = 0; i < 3; i++) {
	  			logger.finest("TX("+(i+1)+".): "+getTransaction().toHexString());
					os.write(toSend);
					os.flush();
					ch = getACK();
					if(ch==ACK || ch == NACK) break;
				}
				
				if(ch!=ACK) {
	  			logger.warning("EFT POS PBZ:Transakcija nije uspjela, nije primljena potvrda slanja");
					commPort.close();
					getResponse().setReturnCode(1);
					getResponse().setErrorText("Nije primljena potvrda slanja");
					thread = null;
					getTransaction().setRequestID(null);
					return;
				}

	  		// b may be null; the catch only overwrites the return code when b is non-null, so the
	  		// code 4 or 1 already set by getAuthorizationResponse is kept.
	  		b = getAuthorizationResponse();
	  		try {
	    		getResponse().parse(b);
	    		// A reply whose unique ID differs from the request is rejected with a NACK, and
	    		// nothing is stored as the last transaction ID.
	    		if(getTransaction().getUniqueTransactionID().equals(getResponse().getUnqiueTransactionID())){
	  				setLastTransactionID(getResponse().getTransactionID());
	  				sendACK();
	    		} else {
	    			sendNACK();
	    			throw new EftPosInvalidDataException("Primljen je odgovor na drugu transakciju");
	    		}
	    	} catch(Exception e){
	    		logger.warning("EFT POS PBZ:Primljen je neispravan odgovor - "+e.getMessage());
	    		if(null!=b) {
	    			getResponse().setReturnCode(1);
	    			getResponse().setErrorText("Primljen je neispravan odgovor");
	    		}
	      	commPort.close();
	    		thread = null;
	    		getTransaction().setRequestID(null);
	    		return;
	  		}
	    	logger.info("EFT POS PBZ: Primljen je odgovor na transakciju "+getLastTransactionID());
	    	logger.fine(getResponse().toString());
				try {
					// Pause before closing, in milliseconds; if the parameter is absent,
					// Long.parseLong(null) throws NumberFormatException, which is caught, and no
					// pause occurs.
					sleep(Long.parseLong(getParameter("waitBeforeClose")));
				} catch (Exception e) {
					e.printStackTrace();
				} 
	  		// Only a terminal error code of "000" maps to return code 0; any other code maps to 1.
	  		String posReturnCode = getResponse().getErrorCode();
	  		if(posReturnCode.equals("000")){
					getResponse().setReturnCode(0);
	  		} else {
					getResponse().setReturnCode(1);
	  		}					
			} catch(IOException e){
    		logger.warning("EFT POS PBZ: Greška u komunikaciji (#1): "+e.getMessage());
				getResponse().setReturnCode(1);
				getResponse().setErrorText("Greška u komunikaciji (#1)");
				commPort.close();
  			thread = null;
  			getTransaction().setRequestID(null);
				return;
			} catch(EftPosCommException e){
    		logger.warning("EFT POS PBZ: Greška u komunikaciji (#2): "+e.getMessage());
				getResponse().setReturnCode(1);
				getResponse().setErrorText("Greška u komunikaciji (#2)");
				commPort.close();
				thread = null;
  			getTransaction().setRequestID(null);
				return;
			} catch(InterruptedException  e){
	  		logger.info("EFT POS PBZ: Transakcija je prekinuta");
				commPort.close();
				getResponse().setReturnCode(1);
				getResponse().setErrorText("Prekinuto je slanje transakcije");
				thread = null;
  			getTransaction().setRequestID(null);
	  		return;
			}
			// Normal end: the port is closed and the busy marker cleared, so the next
			// createTransaction can run.
			commPort.close();
  		getTransaction().setRequestID(null);
			thread = null;
		}
	}
}
