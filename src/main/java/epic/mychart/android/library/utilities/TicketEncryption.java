/*
 * Transforms a ticket string according to an integer method code. Method0 (code 1) returns the
 * input unchanged, and Method1 (code 2) passes it to Crypto.encrypt with Secrets.SCRAMBLE_KEY.
 * parse maps a code to its constant, and Encrypt returns the input as is when the method is null,
 * so an unrecognized code yields plain text.
 */
package epic.mychart.android.library.utilities;

public final class TicketEncryption
{
    private TicketEncryption()
    {
    }

    public static String Encrypt(String input, TicketEncryptionMethod method)
    {
        return method != null ? method.encrypt(input) : input;
    }

    /**
     * Enum for a list of encryption methods
     */
    public enum TicketEncryptionMethod
    {
        Method0(1)
        {
            @Override
            String encrypt(String input)
            {
                return input;
            }
        },
        Method1(2)
        {
            @Override
            String encrypt(String input)
            {
                return Crypto.encrypt(input, Secrets.SCRAMBLE_KEY);
            }
        };

        private int _value;

        /**
         * Scans the constants linearly; any code other than 1 or 2, for example 0 or 3, returns
         * null, which Encrypt treats as no transform.
         */
        public static TicketEncryptionMethod parse(int encryptionMethodValue)
        {
            for (TicketEncryptionMethod encryptionMethod : TicketEncryptionMethod.values())
            {
                if (encryptionMethod.getValue() == encryptionMethodValue)
                {
                    return encryptionMethod;
                }
            }
            return null;
        }

        TicketEncryptionMethod(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        abstract String encrypt(String plainText);
    }
}
