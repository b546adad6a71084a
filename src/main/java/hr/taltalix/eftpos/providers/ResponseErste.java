/*
 * Parses an Erste terminal reply frame into the ResponseImpl fields and a response type. parse
 * walks the bytes between the first byte and the last two through a state machine. The first two
 * characters choose the type, further fixed-width fields follow, and after them come fields
 * separated by FS. When a TransactionErste is linked, the reply's sequence number and type must
 * match it, or the reply is marked RESPONSE_OTHER.
 */
package hr.taltalix.eftpos.providers;

import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.ResponseImpl;

import static hr.taltalix.eftpos.providers.EftPosErste.FS;

public class ResponseErste extends ResponseImpl {
	/**
	 * Types stored by parse: the leading codes "10", "20" and "22" give AUTH, HOLD and ERROR, and
	 * anything else gives OTHER.
	 */
	public static final int RESPONSE_ERROR= -1;
	public static final int RESPONSE_AUTH = 0;		
	public static final int RESPONSE_HOLD = 1;
	public static final int RESPONSE_OTHER = 99;
	
	
	/**
	 * While null, the sequence and type checks in parse are skipped.
	 */
	private TransactionErste transaction=null;			
	/**
	 * Starts at 0, which equals RESPONSE_AUTH before any parse.
	 */
	private Integer responseType=0;
	
	public ResponseErste() {
		
	}
	public synchronized int getResponseType() {
		return this.responseType;
	}

	public synchronized void setResponseType(int responseType) {
		this.responseType = responseType;
	}
	
	/**
	 * Non-FS bytes are appended to value. In states 101 to 109 a field ends when value reaches its
	 * width, and FS bytes are simply skipped. From 110 on, a field ends at FS and the state steps
	 * by 2. A frame that ends before state 156 just stops, keeping the fields set so far.
	 */
	@Override
	public void parse(byte[] b) throws EftPosInvalidDataException {
		//STX (switch @II, CR) @ DATA (ETX/GS) LRC
		
		int state=101;
		String value="";		
		
		// Clearing first keeps fields from an earlier reply out of this one.
		this.clear();
		
		
		for (int i=1; i<  b.length-2; i++) {
		 
			if (b[i] != FS) value += (char)b[i];
			
			switch (state) {
				case 101:
					if (value.length()<2) break;						
					if (value.equals("10")) {
						setResponseType(ResponseErste.RESPONSE_AUTH);
						state=102;
						value="";
						break;
					}
					if (value.equals("20")) {
							setResponseType(ResponseErste.RESPONSE_HOLD);
							setHoldErrorText(b);
							return;
					}
					if (value.equals("22")) {
						setResponseType(ResponseErste.RESPONSE_ERROR);
						setHoldErrorText(b);						
						return;
					}
					// Any other leading code clears the error code and text and stops at once.
					setResponseType(ResponseErste.RESPONSE_OTHER);
					setErrorCode("");
					setErrorText("");
					return;
				// Two characters; the longer field read at state 138 overwrites this value.
				case 102: if (value.length()==2) {                        					
						setTerminalID(value);						 						
						state+=1;
						value="";
					} break;
				case 103: if (value.length()==2) {
						state+=1;
						value="";
					} break;
				// Four-digit sequence number. A mismatch with the terminal's current number marks
				// the reply RESPONSE_OTHER and stops. Non-digits throw NumberFormatException out
				// of parse.
				case 104: if (value.length()==4) {
						if (null!=transaction)
							if (((EftPosErste)transaction.getEftPos()).getSeqNumber().intValue() !=  Integer.parseInt(value)) {
								setResponseType(ResponseErste.RESPONSE_OTHER);
								setErrorCode("");
								setErrorText("");
								return;	
							}
						state+=1;
						value="";
					} break;
				case 105: if (value.length()==2) {
						if (null!=transaction)
							if (transaction.getTransactionType().intValue() !=  Integer.parseInt(value)) {
								setResponseType(ResponseErste.RESPONSE_OTHER);
								setErrorCode("");
								setErrorText("");
								return;	
							}
						state+=1;
						value="";
					} break;
				case 106: if (value.length()==2) {
						setErrorCode(value);
						state+=1;
						value="";
					} break;
				// Six characters, the same width TransactionErste zero-fills a void's ID to.
				case 107: if (value.length()==6) {
						setTransactionID(value);
						state+=1;
						value="";
					} break;
				case 108: if (value.length()==4) {
						//autorization number
						state+=1;
						value="";
					} break;
				// First six characters of the date and time. State 110 appends whatever follows up
				// to the next FS, so "123456" then "7890" gives "1234567890".
				case 109: if (value.length()==6) {
					    setTransactionDateAndTime(value);
						state+=1;
						value="";
					} break;
				case 110: if (b[i] == FS) {
					    setTransactionDateAndTime(getTransactionDateAndTime() + value);                       
						state+=2;
						value="";
					} break;
				case 112: if (b[i] == FS) {
						//Identifikator prodajnog obrasca u chip kartici															
						state+=2;
						value="";
					} break;
				// Amount in cents, trimmed: "0001050" gives 1050/100 = 10.5, and an empty field
				// gives 0.0. The same value is stored as both the authorized and the requested
				// amount.
				case 114: if (b[i] == FS) {
						Double amount;
						value=value.trim();
						if( value.length()==0) amount=0.0;
						else amount=Double.parseDouble(value)/100.0;
						setAuthorizedAmount(amount);
						setRequestedAmount(amount);
						state+=2;
						value="";
					} break;					
				case 116: if (b[i] == FS) {
						// Oznaka valute kartice
						state+=2;
						value="";
					} break;
				case 118: if (b[i] == FS) {
						//Iznos dostave/kola
						state+=2;
						value="";
					} break;
				case 120: if (b[i] == FS) {
						//Iznos tankiranja goriva
						state+=2;
						value="";
					} break;
				case 122: if (b[i] == FS) {
						// Broj automobilskog registarskog broja
						state+=2;
						value="";
					} break;
				case 124: if (b[i] == FS) {
						// Broj kartice
					setPAN(value);
					state+=2;
					value="";
					} break;
				case 126: if (b[i] == FS) {
						// Datum isteka kartice
						setExpiryDate(value);
						state+=2;
						value="";
					} break;
				case 128: if (b[i] == FS) {
						//Istekli datum (kartice koja se zamjenjuje)
						state+=2;
						value="";
					} break;
				case 130: if (b[i] == FS) {
						//Sekvencijski broj kartice
						state+=2;
						value="";
					} break;
				case 132: if (b[i] == FS) {
						//Novi datum isteka kartice
						state+=2;
						value="";
					} break;
				case 134: if (b[i] == FS) {
						//Transakcija u valuti 
						state+=2;
						value="";
					} break;
				case 136: if (b[i] == FS) {
						//Oznaka aplikacije - kartice
						state+=2;
						value="";
					} break;
				case 138: if (b[i] == FS) {
						//Identifikacija terminala
						setTerminalID(value);
						state+=2;
						value="";
					} break;
				case 140: if (b[i] == FS) {
						//Identifikacija prodajnog mjesta                         	
							setMerchantID(value);
							state+=2;
							value="";
					} break;
				case 142: if (b[i] == FS) {
							//Devizna kartica - Naziv izdavatelja kartice
							setCardIssuer(value); 
							state+=2;
							value="";
					} break;
				case 144: if (b[i] == FS) {
						//Devizna kartica - valuta valutno poravnanje
						state+=2;
						value="";
					} break;
				case 146: if (b[i] == FS) {
								//Devizna kartica - tečaj valutno poravnanje
						state+=2;
						value="";
					} break;
				case 148: if (b[i] == FS) {
							//Devizna kartica - Vlasnik računa
						setCardHolder(value);
						state+=2;
						value="";
					} break;
				case 150: if (b[i] == FS) {
								//Devizna kartica - Naziv deviznog računa
						state+=2;
						value="";
					} break;
				case 152: if (b[i] == FS) {
								//Devizna kartica - Adresa vlasnika računa
						state+=2;
						value="";
					} break;
				case 154: if (b[i] == FS) {
								//Devizna kartica - Broj deviznog računa
						state+=2;
						value="";
					} break;
				// The first screen line ends parsing, so any fields after it are ignored.
				case 156: if (b[i] == FS) {
								//Tekst poruke s ekrana - prvi red
						setErrorText(value); 
						return;
						
					} break;
				// The state only takes the listed values (101 to 110 in steps of 1, then even
				// numbers), so this is reached only if a step or a case changes.
				default: throw new EftPosInvalidDataException("Interna greška");									
			}
		}
	}

	/**
	 * Takes the bytes from index 11 up to the last two as error text, so a 15-byte frame gives the
	 * characters at 11 and 12. Frames shorter than 11 give empty text.
	 */
	private void setHoldErrorText(byte[] b) {
		String value="";
		if (b.length<11) {
			setErrorText("");
			return;
		}		
		for (int i=11; i<  b.length-2; i++) {
			value += (char)b[i];
		}
		setErrorCode("");
        setErrorText(value);
	}
	
	
	@Override
	public String toString() {
		String s="RESPONSE_TYPE=";
		
		// RESPONSE_OTHER has no case, so it prints "RESPONSE_TYPE=" with nothing after it.
		switch (getResponseType()) {
			case RESPONSE_ERROR: s+="Error"; break;			
			case RESPONSE_AUTH:	s+="AuthorizationResponse"; break;		
			case RESPONSE_HOLD: s+="Hold"; break;						
		}
		if (getErrorText().length()>0) {
			s+=", RETURN TEXT="+getErrorText();
		}
				
		return s;
	}
	
	/**
	 * Links the request whose sequence number and type parse checks against. It must be set before
	 * parse for those checks to run.
	 */
	public void setTransactionErste(TransactionErste transaction) {
		this.transaction=transaction;
	}

	
}
