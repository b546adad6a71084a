/*
 * Runs one card-payment exchange at a time with a terminal over an EftPosComm port, on a
 * background TransactionThread, so the caller only starts, stops and polls it. createTransaction
 * resets the single reused transaction and response. startTransaction validates, opens the port
 * and launches the worker. The worker writes the request, waits for ACK, then reads STX…ETX frames
 * checked by an XOR byte until an authorization or error response arrives. The caller and the
 * worker share the transaction, the response and the last transaction ID, and the thread field
 * blocks new work while it is non-null. On its handled exits the worker closes the port, clears
 * the request ID and nulls the thread field, which frees the instance for the next transaction.
 */
package hr.taltalix.eftpos.providers;

import hr.taltalix.eftpos.EftPos;
import hr.taltalix.eftpos.EftPosCommException;
import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.EftPosThreadException;
import hr.taltalix.eftpos.Response;
import hr.taltalix.eftpos.Transaction;
import hr.taltalix.eftpos.comm.EftPosComm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class EftPosErste151 implements EftPos {

	private Logger logger = Logger.getLogger(EftPos.class.getName());

	/**
	 * Protocol control byte values, compared against single bytes read from the port; ACK and NACK
	 * are also written back as single bytes.
	 */
	public static final int ACK         = 6;
	public static final int NACK        = 21;
	public static final int STX         = 2;
	public static final int ETX         = 3;
	public static final int SYN         = 5;
	public static final int FS         = 28;

	/**
	 * When true, a type 1 transaction gets a generated response after a fixed pause instead of
	 * talking to the port; other types still use the port.
	 */
	private boolean debug=false;
	
	/**
	 * Terminal reply timeout in whole seconds, set by setPosTimeOut; startTransaction refuses to
	 * run while it is null.
	 */
	protected Long posTimeOut;
	protected EftPosComm commPort;
	
	protected TransactionErste151 transaction = null;
	protected ResponseErste151 response = null;
	/**
	 * Non-null while a worker runs; volatile so the caller's busy checks see the worker's final
	 * null write.
	 */
	private volatile Thread thread = null;
	
	private String lastTransactionID = null;
	/**
	 * Incremented by createTransaction and wrapped to 0 after 9999.
	 */
	private Integer seqNumber =0;
	
	/**
	 * Keys are stored upper-cased, so lookups ignore case.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();
	
	
	private class TransactionThread extends  Thread{

		/**
		 * Set at the start of the non-debug path of run; getPosResponse uses both streams, so it
		 * must not run before that.
		 */
		private OutputStream os = null;
		private InputStream is = null;
	
		/**
		 * Turns a frame into readable log text. Bytes from index 1 up to the one before last
		 * become characters, or tag names for control bytes, index 0 is left out, and the last
		 * byte (the check byte in a received frame) is written as two-digit hex. The array must
		 * not be empty, which callers ensure by checking the buffer size first.
		 */
		private String byteToHex(byte[] b) {
			String s="";
			for(int i=1;i<b.length-1;i++) {
				if(b[i]==ETX) s+="<ETX>";
				else if(b[i]==STX) s+="<STX>";
				else if(b[i]==FS) s+="<FS>";
				else if(b[i]==ACK) s+="<ACK>";
				else if(b[i]==NACK) s+="<NACK>";
				else if(b[i]==SYN) s+="<SYN>";
				else {
					// Negative byte values are not valid code points for %c and throw, so they are
					// logged as lowercase hex instead.
					try{
						s+=String.format("%c", b[i]);
					} catch(Exception e) {
						s+=String.format("<%02x>", b[i]);
					}
				}
			}
			s+=String.format("<%02X>", b[b.length-1]);
			return s;
		}

		
		/**
		 * Reads one reply frame: wait for STX, collect through ETX, then take one more byte as the
		 * check byte. It returns the frame only after the check byte matches and ACK is sent. On
		 * timeout it returns null with return code 4; after three bad check bytes, each answered
		 * with NACK, it returns null with code 1.
		 */
		private byte[] getPosResponse() throws IOException, InterruptedException {
			
			ByteArrayOutputStream rx = new ByteArrayOutputStream();

			// One deadline covers all three attempts; it is pushed back only when SYN arrives.
			long timeout=System.currentTimeMillis() + posTimeOut * 1000;

			byte[] b = null;

			for(int n=0;n<3;n++) { // Prvo čekati STX
				
				rx.reset();
				
				int ch =-1;
				
				while(timeout>System.currentTimeMillis()) {
					sleep(1);
					ch=is.read();
					if(-1!=ch) rx.write(ch);
					if(ch==STX) break;
					// SYN discards what was read so far, makes this attempt count as the first
					// again and restarts the full timeout, so a terminal that keeps sending SYN
					// keeps the wait open.
					if(ch==SYN) {
						logger.finer("RX: " + byteToHex(rx.toByteArray()));
						n=0;
						rx.reset();
						timeout=System.currentTimeMillis() + posTimeOut * 1000; // Produžiti timeout ako je primljen SYN
					}
				}
					
				if(rx.size()>0) logger.finer("RX: " + byteToHex(rx.toByteArray()));
					
				if(ch!=STX) {
					logger.warning("EFT POS ERSTE: Nije primljen odgovor na transakciju (STX), isteklo je vrijeme ("+posTimeOut+" sec)");
					getResponse().setReturnCode(4);
					getResponse().setErrorText("Nije primljen odgovor (STX)");
					return null;
				}

				// Bytes seen before STX are dropped so the frame starts with STX at index 0, which
				// the check-byte loop and byteToHex rely on.
				rx.reset();
				rx.write(ch);

				ch =-1;

				// Sada sve čitati do ETX

				while(timeout>System.currentTimeMillis()) { // Čekati ETX

					sleep(1);
					ch=is.read();
					if(ch!=-1) rx.write(ch);
					if(ch==ETX) break;
				}
				
				if(ch!=ETX) {
					if(rx.size()>0) logger.finer("RX: " + byteToHex(rx.toByteArray()));
					logger.warning("EFT POS ERSTE: Nije primljen odgovor na transakciju (ETX), isteklo je vrijeme ("+posTimeOut+" sec)");
					getResponse().setReturnCode(4);
					getResponse().setErrorText("Nije primljen odgovor (ETX)");
					return null;
				}
				
				ch =-1;
				// The byte after ETX is the check byte.
				while(timeout>System.currentTimeMillis()) { // jedan znak iza ETX
					sleep(1);
					ch=is.read();
					if(ch!=-1) {
						rx.write(ch);
						break;
					}
				}
				
				if(ch==-1) {
					if(rx.size()>0) logger.finer("RX: " + byteToHex(rx.toByteArray()));
					logger.warning("EFT POS ERSTE: Nije primljen odgovor na transakciju (LCR), isteklo je vrijeme ("+posTimeOut+" sec)");
					getResponse().setReturnCode(4);
					getResponse().setErrorText("Nije primljen odgovor (LCR)");
					return null;
				}

				if(rx.size()>0) logger.finer("RX: " + byteToHex(rx.toByteArray()));
			
				b=rx.toByteArray();
				
				byte lcr=0;
				
				// The check byte is the XOR of every byte after STX through ETX. Example: STX, 'A'
				// (0x41), ETX (0x03) gives 0x41 ^ 0x03 = 0x42, so the frame must end in 0x42.
				for(int i=1;i<b.length-1;i++) lcr = (byte)(lcr ^ b[i]); 
					
				if(lcr==b[b.length-1]) break; // OK, primljen je ispravan odgovor
				
				// Odgovor neispravan, poslati NACK
				
				logger.warning("EFT POS ZABA:Nije primljen ispravan odgovor na transakciju (LCR)");
			
				logger.finer("TX: <NACK>");
				
				os.write(NACK);
				os.flush();
				
				// Clearing b skips the ACK below, so null is returned if all three attempts fail.
				b=null;
				// Only the third failed check sets the error; earlier failures retry against the
				// same deadline.
				if(n==2) {
					getResponse().setReturnCode(1);
					getResponse().setErrorText("Nije primljen ispravan odgovor (LCR)");
				}
			}

			if(b!=null) {
				logger.finer("TX: <ACK>");
				
				os.write(ACK);
				os.flush();
			}
			
			return b;
		}
		

		/**
		 * Worker body: runs one exchange and records the outcome in the shared response.
		 */
		public void run() {
			
			long timeout=0;
			byte[] b = null;
			byte[] toSend=null;

			ByteArrayOutputStream rx = new ByteArrayOutputStream();
			
			logger.info("EFT POS ZABA, COM PORT " + commPort.toString() + ": Pokrenuta je transakcija");
			logger.fine(getTransaction().toString());

			// The debug shortcut applies only to type 1. toByteArray still runs, so a transaction
			// it rejects ends in the catch below with code 1.
			if(EftPosErste151.this.getDebug() && getTransaction().getTransactionType()==1) {
				try {

					// Testni način rada... Napraviti testni odgovor

					toSend = getTransaction().toByteArray();

					sleep(5000); // Sačekati 5 sekundi (kao da je riječ o komunikaciji s POS-om)
					
					
					try {
						getResponse().parse(getTransaction().createDebugResponse());
					} catch (EftPosInvalidDataException e1) {		
						logger.warning("EFT POS ERSTE: Primljen je neispravan odgovor - " + e1.getMessage());
						logger.finer("TX: <NACK>");
						commPort.close();
						getResponse().setReturnCode(1);
						getResponse().setErrorText("Primljen je neispravan odgovor");
						thread=null;
						getTransaction().setRequestID(null);
						return;
					}
					
					getResponse().setReturnCode(0);
					
					setLastTransactionID(getResponse().getTransactionID());

					logger.info("EFT POS ERSTE: Primljen je DEBUG odgovor na transakciju " + getLastTransactionID());
					logger.fine(getResponse().toString());
					logger.info("EFT POS ERSTE: Transakcija je potvrđena");

					commPort.close();
					thread=null;
					getTransaction().setRequestID(null);

				} catch (Exception e) {
					commPort.close();

					getResponse().setReturnCode(1);
					getResponse().setErrorText(e.getMessage());
					thread=null;
					getTransaction().setRequestID(null);
				}
				
				return; // gotovo
			}		

			try {
				
				os = commPort.getOutputStream();
				is = commPort.getInputStream();

				// Prvo očisti cijeli serijski port

				commPort.setReadTimeout(TimeUnit.MILLISECONDS, 10);

				int ch=0;
				
				// Drains leftover bytes so a stale reply is not taken as the answer to this
				// request; ch starts at 0 so the loop runs at least once.
				while (ch!=-1) {
					sleep(1);
					ch=is.read();
					if(-1!=ch) rx.write(ch);
				}

				if(rx.size()>0) logger.finer("RX: " + byteToHex(rx.toByteArray()));

				try {
					toSend = getTransaction().toByteArray();
				} catch (Exception e) {
					commPort.close();
					getResponse().setReturnCode(1);
					getResponse().setErrorText(e.getMessage());
					thread=null;
					getTransaction().setRequestID(null);
					return;
				}

				commPort.setReadTimeout(TimeUnit.MILLISECONDS, 10);

				ch=-1;

				
				// Each send waits up to 3000 ms for ACK or NACK, and a NACK or silence triggers a
				// resend. Three sends without ACK end the transaction with code 1.
				for(int n=0;n<3;n++) {  // Tri puta pokušati poslati transakcije

					logger.finer("TX("+(n+1)+"): "+getTransaction().toHexString());

					os.write(toSend);
					os.flush();

					timeout=System.currentTimeMillis() + 3000;

					ch=-1;

					rx.reset();

					while(timeout>System.currentTimeMillis()) {

						sleep(1);
						ch=is.read();
						if(ch!=-1) rx.write(ch);
						if(ch==ACK || ch==NACK) break;
					}

					if(rx.size()>0) {
						logger.finer("RX: " + byteToHex(rx.toByteArray()));
					}

					if(ch==ACK) break;  // POS primio transakciju
				}
				
				

				if(ch!=ACK) {
					logger.warning("EFT POS ZABA:Transakcija nije uspjela, nije primljena potvrda slanja");
					commPort.close();
					getResponse().setReturnCode(1);
					getResponse().setErrorText("Nije primljena potvrda slanja");
					thread=null;
					getTransaction().setRequestID(null);
					return;
				}

				// Čekati odgovor


				while(true) {
					
					// Reads frames until an authorization or error response arrives; any other
					// response type is logged and the loop reads again, each read with a fresh
					// posTimeOut deadline.
					sleep(1);

					b=getPosResponse();
					
					// When parsing fails with b null, the return code and text set by
					// getPosResponse are kept; a non-null frame that fails to parse becomes code
					// 1.
					try {
						getResponse().parse(b);
					} catch (Exception e) {
						logger.warning("EFT POS ERSTE:Primljen je neispravan odgovor - " + e.getMessage());
						if(null!=b) {
							getResponse().setReturnCode(1);
							getResponse().setErrorText("Primljen je neispravan odgovor");
						}
						commPort.close();
						thread=null;
						getTransaction().setRequestID(null);
						return;
					}
					logger.fine(getResponse().toString());
					
					if(getResponse().getResponseType()==ResponseErste151.RESPONSE_AUTH) break;
					if(getResponse().getResponseType()==ResponseErste151.RESPONSE_ERROR) {
						getResponse().setReturnCode(1);
						break;
					}
				}
				
				if(getResponse().getResponseType()==ResponseErste151.RESPONSE_AUTH) {
					// Error codes 01, 02 and 99 count as success with code 0; any other code in an
					// authorization response gives code 1.
					if(!getResponse().getErrorCode().equals("01")  && !getResponse().getErrorCode().equals("02")  && !getResponse().getErrorCode().equals("99")) {
						getResponse().setReturnCode(1);
					} else {
						getResponse().setReturnCode(0);
						// A completed type 9 clears the stored ID, so a later type 9 without an
						// explicit ID is refused; other types store their ID for that fallback.
						if(getTransaction().getTransactionType()!=9) {
							setLastTransactionID(getResponse().getTransactionID());
						} else {
							setLastTransactionID(null);
						}
					}
				}


				commPort.close();
				getTransaction().setRequestID(null);
				thread=null;


			} catch (IOException e) {
				logger.warning("EFT POS ERSTE v151: Greška u komunikaciji (#1): " + e.getMessage());
				getResponse().setReturnCode(1);
				getResponse().setErrorText("Greška u komunikaciji (#1)");
				commPort.close();
				thread=null;
				getTransaction().setRequestID(null);
			} catch (EftPosCommException e) {
				logger.warning("EFT POS ERSTE v151: Greška u komunikaciji (#2): " + e.getMessage());
				getResponse().setReturnCode(1);
				getResponse().setErrorText("Greška u komunikaciji (#2)");
				commPort.close();
				thread=null;
				getTransaction().setRequestID(null);
			} catch (InterruptedException e) {
				// stopTransaction's interrupt reaches this handler through the worker's sleeps.
				logger.info("EFT POS ERSTE v151: Transakcija je prekinuta");
				commPort.close();
				getResponse().setReturnCode(1);
				getResponse().setErrorText("Prekinuto je slanje transakcije");
				thread=null;
				getTransaction().setRequestID(null);
			}
		}
	}
	
	
	public EftPosErste151(EftPosComm commPort) {
		try {
			// A new instance has no worker yet, so setComm does not refuse here.
			setComm(commPort);
		} catch (EftPosThreadException e) {
			commPort=null;
		}
	}
	

	@Override
	public Transaction createTransaction(int transactionType) throws EftPosInvalidDataException,EftPosThreadException {
		if(null!=thread){
			logger.warning("EFT POS ERSTE: Nije uspjelo kreiranje transakcije - EftPos je zauzet");
			throw new EftPosThreadException("EftPos je zauzet...");
		}
		
		// One transaction object is reused across calls; later calls only change its type and then
		// clear it.
		if(null==transaction) transaction = new TransactionErste151(transactionType);
		else transaction.setTransactionType(transactionType);

		// Example: 9999 becomes 10000 and is wrapped to 0, so the number stays within 0 to 9999.
		this.seqNumber++; // Automatski uvećati slijedni broj
		if(this.seqNumber > 9999) this.seqNumber = 0;
		
		transaction.setEftPos(this);
		transaction.clear();
		transaction.setRequestID(null);
		
		// The response is reset with return code 99, which startTransaction replaces with 5 before
		// the worker sets the final code.
		getResponse().setRequestID(null);
		getResponse().setReturnCode(99);
		
		getResponse().clear();

		return transaction;
	}

	
	@Override
	public Transaction getCurrentTransaction() {
		return getTransaction();
	}

	
	/**
	 * Null until createTransaction has run once.
	 */
	private TransactionErste151 getTransaction() {
		if(null == transaction) return null;
		synchronized(transaction) {
			return transaction;
		}
	}
	
	
	@Override
	public void startTransaction() throws EftPosThreadException, EftPosCommException, EftPosInvalidDataException {
		
		if(null!=thread) {
			logger.warning("EFT POS ERSTE: Nije uspjelo pokretanje transakcije - EftPos je zauzet");
			throw new EftPosThreadException("EftPos je zauzet...");
		}
		
		// For type 9, a missing transaction ID is filled from the stored last ID, and the call
		// fails if none is stored; a caller-supplied ID instead clears the stored one.
		if(transaction.getTransactionType() == 9) {
			if(null == transaction.getTransactionID()) {
				if(null==getLastTransactionID()) {
					logger.warning("EFT POS ERSTE: Transakciju " + transaction.getTransactionID() + " nije moguće poništiti, nema podataka o zadnjoj transakciji");
								
					throw new EftPosInvalidDataException("Transakciju " + transaction.getTransactionID() + " nije moguće poništiti ");
				}
				transaction.setTransactionID(getLastTransactionID());
			} else {
				setLastTransactionID(null);
			}
		}

		// Validation happens before the port is opened, so a rejected transaction never opens the
		// port.
		transaction.checkFields();
		if(null==posTimeOut) throw new EftPosInvalidDataException("Nije definiran POS time out");
		
		try {
			commPort.open();
		}  catch (EftPosCommException e) {
			logger.warning("EFT POS ERSTE: Nije uspjelo pokretanje transakcije - " + e.getMessage());
			
			throw e;
		}
		
		try { 
			
			getResponse().clear();
			getResponse().setReturnCode(5);
		
			// The field is assigned before start so a racing call already sees the instance busy.
			// The request ID is copied to the response so a caller can match the response to this
			// run.
			thread = new TransactionThread();
			getTransaction().setRequestID(UUID.randomUUID());
			getResponse().setRequestID(getTransaction().getRequestID());
		
			thread.start();
		} catch (Exception e) {
			getTransaction().setRequestID(null);
			getResponse().setRequestID(null);
			logger.warning("EFT POS ERSTE: Nije uspjelo pokretanje transakcije - " + e.getMessage());
			throw new EftPosThreadException(e.getMessage());
		}
	}

	
	@Override
	public void stopTransaction() throws EftPosThreadException {
		// Local copy, because the worker may null the field between the check and the interrupt.
		Thread thread=this.thread;
		if(null==thread) {
			logger.warning("EFT POS ERSTE: Nije uspjelo zaustavljanje transakcije - Transakcija nije pokrenuta");
			throw new EftPosThreadException("Transakcija nije pokrenuta");
		}
		thread.interrupt();
	}

	
	private ResponseErste151 getResponse() {
		return (ResponseErste151)getTransactionResponse();
	}
	
	
	@Override
	public Response getTransactionResponse() {	
		// Created lazily on first use, so getResponse never returns null.
		if(null==response) response = new ResponseErste151();
		synchronized(response) {
			return response;
		}
	}
	
	
	@Override
	public void setComm(EftPosComm comm) throws EftPosThreadException {
		if(null!=thread) throw new EftPosThreadException("EftPos je zauzet...");
		commPort = comm;
	}
	

	@Override
	public void setPosTimeOut(TimeUnit unit, long value) throws EftPosThreadException {
		if(null!=thread) throw new EftPosThreadException("EftPos je zauzet...");
		// Converts to whole seconds, truncating: 1500 ms becomes 1 and 999 ms becomes 0, and 0
		// gives every read deadline no time at all.
		this.posTimeOut=TimeUnit.SECONDS.convert(value, unit);
	}


	@Override
	public void setDebug(boolean debug) {
		this.debug=debug;
	}
	
	
	@Override
	public boolean getDebug() {
		return debug;
	}
	
	@Override
	public String getParameter(String name) {
		// A null name throws NullPointerException from toUpperCase, here and in setParameter.
		return parameters.get(name.toUpperCase());
	}


	@Override
	public void setParameter(String name, String value) {
		parameters.put(name.toUpperCase(), value);
	}
	
	
	/** Vraća slijedni broj transakcije
	 * 	@return Slijedni broj transakcije
	 */
	public Integer  getSeqNumber() {
		return seqNumber;
	}
	
	/**
	 * Synchronized because the worker writes this value while the caller's thread reads it in
	 * startTransaction.
	 */
	private synchronized String getLastTransactionID() {
		return lastTransactionID;
	}

	private synchronized void setLastTransactionID(String lastTransactionID) {
		this.lastTransactionID = lastTransactionID;
	}
	
}
