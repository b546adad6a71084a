package hr.taltalix.eftpos.providers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ErsteFrameTest {

    private static byte[] frame(String stx, String body) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] b = (stx + body.replace('|', '\u001c') + "\u0003").getBytes(StandardCharsets.ISO_8859_1);
        os.write(b, 0, b.length);
        byte lrc = 0;
        for (int i = 1; i < b.length; i++)
            lrc ^= b[i];
        os.write(lrc);
        return os.toByteArray();
    }

    @Test
    void requestFrameCarriesTheFieldsAndTheXorChecksum() throws Exception {
        EftPosErste eftPos = new EftPosErste(null);
        TransactionErste instalment = (TransactionErste) eftPos.createTransaction(8);
        instalment.setAmount(10.5);
        instalment.setRateNumber(3);
        instalment.setPAN("4111111111111111");
        assertArrayEquals(frame("\u0002", "0000000001" + "20" + "100|1050||+2|191|K|4111111111111111||||IF03D00|"),
                instalment.toByteArray());

        TransactionErste reversal = (TransactionErste) eftPos.createTransaction(9);
        reversal.setTransactionID("123");
        eftPos.setParameter("stx", "double");
        assertArrayEquals(frame("\u0002\u0002", "0000000002" + "10" + "100000123|||+2|191|||||||"),
                reversal.toByteArray());
    }

    @Test
    void parseReadsTheAuthorizationReply() throws Exception {
        ResponseErste response = new ResponseErste();
        response.parse(((TransactionErste) new EftPosErste(null).createTransaction(1)).createDebugResponse());
        assertEquals(ResponseErste.RESPONSE_AUTH, response.getResponseType());
        assertEquals("02", response.getErrorCode());
        assertEquals("000052", response.getTransactionID());
        assertEquals("290720125503", response.getTransactionDateAndTime());
        assertEquals(37.35, response.getRequestedAmount());
        assertEquals(37.35, response.getAuthorizedAmount());
        assertEquals("36560000000132", response.getPAN());
        assertEquals("9999", response.getExpiryDate());
        assertEquals("00000000", response.getTerminalID());
        assertEquals("0000000000", response.getMerchantID());
        assertEquals("DINERS    ", response.getCardIssuer());
        assertEquals("Primjer Trgovina test    ", response.getCardHolder());
        assertEquals("ODOBRENO                 ", response.getErrorText());
    }

    @Test
    void parseTellsHoldAndErrorRepliesApart() throws Exception {
        ResponseErste response = new ResponseErste();
        response.parse(frame("\u0002", "2000000000UMETNITE KARTICU"));
        assertEquals(ResponseErste.RESPONSE_HOLD, response.getResponseType());
        assertEquals("UMETNITE KARTICU", response.getErrorText());
        response.parse(frame("\u0002", "2200000000PREKID"));
        assertEquals(ResponseErste.RESPONSE_ERROR, response.getResponseType());
        assertEquals("PREKID", response.getErrorText());
        response.parse(frame("\u0002", "30"));
        assertEquals(ResponseErste.RESPONSE_OTHER, response.getResponseType());
    }
}
