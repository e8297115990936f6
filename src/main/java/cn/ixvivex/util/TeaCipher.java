/*
 * Encrypts and decrypts byte arrays with a 64-bit block cipher run for 16 rounds under a 16-byte
 * key, chaining blocks so each one depends on those before it. encrypt writes a header of random
 * bytes whose count is stored in the first byte, then the data, then seven zero bytes, and
 * flushBlock enciphers each filled 8-byte block. decrypt reverses this with readBlock and checks
 * the header and the trailing zeros. Every call resets and reuses the instance fields, so calls on
 * one instance must not overlap.
 */
package cn.ixvivex.util;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Random;

/**
 * TEA加解密类
 */
public class TeaCipher{

    public TeaCipher(){
    }

    public byte[] decrypt(byte[] in, byte[] key)
    {
       return decrypt(in, 0, in.length, key);
    }

    /**
     * A null key returns the input unchanged.
     */
    public byte[] encrypt(byte[] in, byte[] key)
    {
        return encrypt(in, 0, in.length, key);
    }
    
    /**
     * Returns null for a null key, a length that is not a multiple of 8 or is under 16, a negative
     * payload count, a failed block read, or trailing bytes that are not zero.
     */
    public byte[] decrypt(byte[] in, int offset,
            int len, byte[] key){
        
        byte[] result = null;
        if (key != null)
        {
            this.prevOffset = 0;
            this.outOffset = 0;
            this.key = key;
            // stands in for the cipher block before the first one (all zeros)
            byte[] prevCrypt = new byte[offset + 8];
            // Sixteen bytes is the smallest output encrypt can produce: the length byte, two
            // random bytes and seven zeros take ten bytes, and padding rounds that up to 16.
            if ((len % 8 != 0) || (len < 16)){
            	return result;
            }
                
            this.prevBlock = teaDecrypt(in, offset);
            // The low three bits of the first decrypted byte hold the pad count that encrypt
            // wrote.
            this.blockPos = (0x7 & this.prevBlock[0]);
            // The payload is everything except the pad bytes and the ten fixed bytes. For a
            // 16-byte input with pad 1, count = 16 - 1 - 10 = 5.
            int count = len - this.blockPos - 10;
            if (count < 0){
            	return result;
            }
                
            int i;
            for (i = offset; i < prevCrypt.length; i++)
                prevCrypt[i] = 0;
               
                
            this.output = new byte[count];
            this.prevOffset = 0;
            this.outOffset = 8;
            this.readPos = 8;
            this.blockPos = (1 + this.blockPos);
            this.padCount = 1;
            // Skips the two random bytes that encrypt places after the pad bytes, fetching the
            // next block whenever the current one is used up.
            while(this.padCount <= 2){
                if (this.blockPos < 8)
                {
                    this.blockPos = (1 + this.blockPos);
                    this.padCount = (1 + this.padCount);
                }   
                    
                if (this.blockPos == 8)
                {
                    prevCrypt = in;
                    boolean ok = readBlock(in, offset, len);
                    if (!ok){
                    	return result;
                    }
                        
                }
            }
                       
            i = 0;
            while (count != 0){
                if (this.blockPos < 8)
                {
                    // Each plaintext byte is a deciphered byte XORed with the matching byte of the
                    // previous cipher block. For the first block, prevCrypt is still the zeroed
                    // array, so the deciphered byte is used as it is.
                    this.output[i] = (byte)(prevCrypt[(this.prevOffset + offset + this.blockPos)] ^ this.prevBlock[this.blockPos]);
                    i++;
                    count--;
                    this.blockPos = (1 + this.blockPos);
                }
                    
                if (this.blockPos == 8)
                {
                    prevCrypt = in;
                    // Records where the cipher block before the one about to be read starts,
                    // because the next plaintext bytes are XORed against it.
                    this.prevOffset = (this.outOffset - 8);
                    boolean ok = readBlock(in, offset, len);
                    if (!ok){
                    	return result;
                    }
                        
                }
            }
            
            // the trailing padding must decrypt to zeros
            this.padCount = 1;
            // Seven bytes are checked, matching the seven zeros encrypt appends.
            while (this.padCount < 8){
                if (this.blockPos < 8)
                {
                    if ((prevCrypt[(this.prevOffset + offset + this.blockPos)] ^ this.prevBlock[this.blockPos])!=0)
                        return result;
                    this.blockPos = (1 + this.blockPos);
                }
                    
                if (this.blockPos == 8)
                {
                    prevCrypt = in;
                    this.prevOffset = this.outOffset;
                    boolean ok = readBlock(in, offset, len);
                    if (!ok){
                    	return result;
                    }
                }
                this.padCount++;
            }
            return this.output;
        }
        else{
        	return result;
        }
    }

    public byte[] encrypt(byte[] in, int offset, int len, byte[] key)
    {          
    	if(key != null){
    		this.block = new byte[8];
            this.prevBlock = new byte[8];
            this.blockPos = 1;
            this.padCount = 0;
            this.prevOffset = 0;
            this.outOffset = 0;
            this.key = key;
            this.firstBlock = true;
            
            // pad so that the output length is a multiple of 8
            this.blockPos = (len + 10) % 8;
            // For example, len 5 gives (5 + 10) % 8 = 7, so the pad is 1 and the output is 1 + 5 +
            // 10 = 16 bytes. A remainder of 0 keeps the pad at 0.
            if (this.blockPos != 0)
                this.blockPos = (8 - this.blockPos);
            this.output = new byte[this.blockPos + len + 10];
            // The high five bits are random and the low three carry the pad count (0 to 7) for
            // decrypt. Because & binds tighter than |, the mask is applied before the count is
            // ORed in.
            this.block[0] = (byte)(0xF8 & randomByte() | this.blockPos);
            
            int i = 1;
            while (i <= this.blockPos)
            {
                this.block[i] = (byte)(0xFF & randomByte());
                i = (1 + i);
            }
            this.blockPos = (1 + this.blockPos);
            
            i = 0;
            while(i < 8)
            {
                this.prevBlock[i] = 0;
                i = (1 + i);
            }

            this.padCount = 1;
            while (this.padCount <= 2){
            	if (this.blockPos < 8)
                {
                    this.block[this.blockPos++] = (byte)(0xFF & randomByte());
                    this.padCount++;
                }
                if (this.blockPos == 8)
                    flushBlock();   
            }
            
            i = offset;
            while (len > 0){
            	if (this.blockPos < 8)
                {
                    this.block[this.blockPos++] = in[i++];
                    len--;
                }
                
                if (this.blockPos == 8) {
                    flushBlock();
                }
            }
            
            this.padCount = 1;
            // Seven zero bytes close the data, and decrypt rejects input whose final bytes do not
            // decipher to zeros.
            while (this.padCount <= 7)
            {
                if (this.blockPos < 8)
                {
                    this.block[this.blockPos++] = 0;
                    this.padCount++;
                }
                
                if (this.blockPos == 8) {
                    flushBlock();
                }
            }
            
            return this.output;
        }

        return in;
    }

    /**
     * Splits the block and key into big-endian 32-bit words and mixes them for 16 rounds. Each sum
     * is masked to 32 bits because the longs would otherwise carry past bit 31. The key must hold
     * at least 16 bytes.
     */
    private byte[] teaEncrypt(byte[] encryptdata)
    {
        int loop = 16;
        long y = bytesToLong(encryptdata, 0, 4), z = bytesToLong(encryptdata, 4, 4),
       sum = 0, delta = 0x9e3779b9L & 0xffffffffL;
       long[] k = { bytesToLong(this.key, 0, 4),
                           bytesToLong(this.key, 4, 4),
                           bytesToLong(this.key, 8, 4),
                           bytesToLong(this.key, 12, 4) };
       while(loop-- > 0){
    	   y = (y + ((((z << 4) ^ (z >> 5)) + z) ^ (k[(int)(sum & 3)] + sum))) & 0xffffffffL;
           sum = (sum + delta) & 0xffffffffL;
           z = (z + ((((y << 4) ^ (y >> 5)) + y) ^ (k[(int)((sum >> 11) & 3)] + sum))) & 0xffffffffL;
       }
       this.buffer.reset();
       writeInt((int)y);
       writeInt((int)z);
       return this.buffer.toByteArray();
    }
   
    /**
     * Undoes teaEncrypt on the 8 bytes at index i. sum starts at delta * 16 (mod 2^32), the value
     * encryption finishes with, and each step subtracts what encryption added, in reverse order.
     */
    private byte[] teaDecrypt(byte[] decryptdata, int i)
    {
    	int loop = 16;
    	long y = bytesToLong(decryptdata, i, 4), z = bytesToLong(decryptdata,i + 4, 4);
    	long[] k = { bytesToLong(this.key, 0, 4),
            bytesToLong(this.key, 4, 4),
            bytesToLong(this.key, 8, 4),
            bytesToLong(this.key, 12, 4) };
    	long delta = 0x9e3779b9L & 0xffffffffL, sum = delta*loop & 0xffffffffL;
    	while(loop-- > 0){
    		z = (z - ((((y << 4) ^ (y >> 5)) + y) ^ (k[(int)((sum >> 11) & 3)] + sum))) & 0xffffffffL;
    		sum = (sum - delta) & 0xffffffffL;
    		y = (y - ((((z << 4) ^ (z >> 5)) + z) ^ (k[(int)(sum & 3)] + sum))) & 0xffffffffL;
    	}
    	// The buffer is shared, so it is reset before writing; toByteArray returns a fresh copy.
    	this.buffer.reset();
        writeInt((int)y);
        writeInt((int)z);
        return this.buffer.toByteArray();
    }

    /**
     * Appends the value big-endian, since ByteArrayOutputStream.write keeps only the low 8 bits of
     * each shifted value.
     */
    private void writeInt(int value){
        this.buffer.write(value >>> 24);
        this.buffer.write(value >>> 16);
        this.buffer.write(value >>> 8);
        this.buffer.write(value);
    }

    private byte[] decryptBlock(byte[] data)
    {
        return teaDecrypt(data, 0);
    }

    /**
     * XORs block with the previous cipher block (zeros for the first block), enciphers it, then
     * XORs the result with the previous pre-encipher block. The XORed input becomes prevBlock and
     * outOffset moves forward by 8, so output must already have room for every block.
     */
    private void flushBlock()
    {
        this.blockPos = 0;
        while (this.blockPos < 8)
        {
            if (this.firstBlock){
                this.block[this.blockPos] ^= this.prevBlock[this.blockPos];
            }     
            else{
                this.block[this.blockPos] ^= this.output[(this.prevOffset + this.blockPos)];
            }
            this.blockPos++;
        }
        
        byte[] crypted = teaEncrypt(this.block);
        System.arraycopy(crypted, 0, this.output, this.outOffset, 8);
        
        this.blockPos = 0;
        while (this.blockPos < 8)
        {
            this.output[(this.outOffset + this.blockPos)] ^= this.prevBlock[this.blockPos];
            this.blockPos++;
        }
        
        System.arraycopy(this.block, 0, this.prevBlock, 0, 8);
        this.prevOffset = this.outOffset;
        this.outOffset += 8;
        this.blockPos = 0;
        this.firstBlock = false;
    }

    /**
     * XORs the cipher block at outOffset into prevBlock and deciphers it, advancing readPos and
     * outOffset by 8. If the block would run past len, it returns true without deciphering.
     */
    private boolean readBlock(byte[] in, int offset, int len)
    {    	
        boolean ok = true;
    	this.blockPos = 0;
        while (this.blockPos < 8){
        	if (this.readPos + this.blockPos >= len)
                return ok;
            this.prevBlock[this.blockPos] ^= in[(this.outOffset + offset + this.blockPos)];
            this.blockPos = (1 + this.blockPos);    
        }
           
        this.prevBlock = decryptBlock(this.prevBlock);
        if (this.prevBlock == null){
            ok = false;
        }
        else{
            this.readPos += 8;
            this.outOffset += 8;
            this.blockPos = 0;
        }
        return ok;
    }

    /**
     * Callers mask the result down to a byte. After setNoRandom(true), a fixed value is returned,
     * so the output is repeatable.
     */
    private int randomByte()
    {
        if (this.noRandom)
            return 537920776;
        return random.nextInt();
    }

    
    /**
     * Reads up to 8 bytes big-endian. Callers pass 4, so ret fits in 32 bits and the result is an
     * unsigned word; for example, bytes FF 00 00 01 give 4278190081.
     */
    private static long bytesToLong(byte[] in, int offset, int len) {
    	long ret = 0;
    	int i = 0;
    	int end = 8 < len ? offset + 8 : offset + len;
    	for (i = offset; i < end; i++) {
    	ret <<= 8;
    	ret |= in[i] & 0xff;
    	}
    	return (ret & 4294967295L) | (ret >>> 32);
    	}


    public void setNoRandom(boolean flag)
    {
        this.noRandom = flag;
    }

    private byte[] block;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(8);
    private int blockPos;
    private boolean firstBlock = true;
    private byte[] key;
    private boolean noRandom;
    private byte[] output;
    private int outOffset; 
    private int padCount;
    /**
     * In encrypt this is the last pre-encipher block; in decrypt it is the last deciphered block.
     */
    private byte[] prevBlock;
    private int prevOffset; 
    private int readPos;
    private static Random random = new SecureRandom();
}
