package unnamed;

/**
 * Блочный шифр с буферизацией и дополнением последнего блока.
 * Размер буфера равен размеру блока базового шифра.
 * Буфер автоматически сбрасывается после каждой операции doFinal.
 */
public final class PaddedBlockCipher extends BufferedCipher{

  /** Дополнение данных байтами */
  public BlockPadding padding;
  
  /**
   * Конструктор
   *
   * cipher  the cipher to be used as the basis of the buffering.
   * padding the padding to be used with the buffering.
   */
  private PaddedBlockCipher(
      BlockCipherEngine    cipher,
      BlockPadding padding)
  {
      this.cipher   = cipher;
      this.padding = padding;
      this.buf      = new byte[cipher.getBlockSize()];
      this.bufOff   = 0;
  }
  
  public PaddedBlockCipher(
      BlockCipherEngine    cipher)
  {
      this(cipher, new BlockPadding());
  }

  /**
   * initialise the cipher.
   *
   * params the algorithm parameters and other setup information.
   * @exception IllegalArgumentException  if the params argument is inappropriate.
   */
  public final void init(
      boolean         forEncryption,
      CipherParameters params) throws IllegalArgumentException
  {
      this.forEncryption = forEncryption;

      reset();
      
      if (params instanceof ParametersWithIv) {
          ParametersWithIv p = (ParametersWithIv)params;

          cipher.init(forEncryption, p.parameters);
      } else {
          cipher.init(forEncryption, params);
      }
  }

  /**
   * return the size of the output buffer required for an update plus a
   * doFinal with an input of len bytes.
   *
   * @param len the length of the input.
   * @return the space required to accommodate a call to update and doFinal
   * with len bytes of input.
   */
  public final int getOutputSize(
      int len)
  {
      // дадим максимум, что может поступить буфер, его остаток и возможность
      // количество байтов, необходимое для добивки блочного шифа
      int total       = len + bufOff;
      int leftOver    = total % buf.length;

      if (leftOver == 0) {
          //если мы шифруем, добавим ещё целый блок для дополнения
          if (forEncryption) {
        	  return total + buf.length;
          }
          return total;
      }

      return total - leftOver + buf.length;
  }

  /**
   * return the size of the output buffer required for an update 
   * with an input of len bytes.
   *
   * @param len the length of the input.
   * @return the space required to accommodate a call to update
   * with len bytes of input.
   */
  public final int getUpdateOutputSize(int len)
  {
      int total       = len + bufOff;
      int leftOver    = total % buf.length;

      if (leftOver == 0)
      {
          return total - buf.length;
      }

      return total - leftOver; 
  }

  /**
   * process an array of bytes, producing output if neccessary.
   *
   * in the input byte array.
   * inOff the offset at which the input data starts.
   * len the number of bytes to be copied out of the input array.
   * out the space for any output that might be produced.
   * outOff the offset from which the output will be copied.
   * @return the number of output bytes copied to out.
   * @exception DataLengthException if there isn't enough space in out.
   * @exception IllegalStateException if the cipher isn't initialised.
   */
  public final int processBytes(
      byte[]    in,
      int     inOff,
      int     len,
      byte[]    out,
      int     outOff)
      throws DataLengthException, IllegalStateException  {
	  
      if( len < 0) {
          throw new IllegalArgumentException("Не может иметь отрицательной входной длины!");
      }

      int blockSize = getBlockSize();
      int outLen;
      //проверим результирующий массив
      if((outLen = getUpdateOutputSize(len)) > 0){
          if(outOff+outLen> out.length)
          {
              throw new DataLengthException("output buffer too short");
          }
      }
      int resultLen = 0;	//по умолчанию не записали ничего
      //Сколько байт осталось до конца буфера
      int gapLen = buf.length - bufOff;

      //если входные данные не помещаются в остаток буфера, то дозаполняем
      //буфер и обрабатываем данные поблочно
      if (len > gapLen){
          //массив in --> массив buf размером gapLen. На смещение inOff, буфер
          //вставляем с bufOff, сколько gapLen байтов
          System.arraycopy(in, inOff, buf, bufOff, gapLen);
          resultLen += cipher.processBlock(buf, 0, out, outOff);
          bufOff = 0;
          
          len -= gapLen;
          inOff += gapLen;
          while (len > buf.length){
              resultLen += cipher.processBlock(in, inOff, out, outOff + resultLen);
              
              len     -= blockSize;
              inOff   += blockSize;
          }
      }

      //оставшиеся байты сохраняем в буфере
      System.arraycopy(in, inOff, buf, bufOff, len);
      bufOff += len;

      return resultLen;
  }

  /**
   * Обработка последнего блока данных.
   *
   * out массив байтов, для записи обработанных данных
   * outOff смещение, с которого будет производиться запись
   *
   * количество байтов в out, обработанных cipher'ом
   *
   * DataLengthException - если длина выходного массива недостаточна
   * (при шифровании) или последний блок неполон (при дешифровании).
   * CipherException - при ошибке обработки дополнения.
   */
  public final int doFinal(
      byte[]     out,
      int     outOff)
      throws DataLengthException, IllegalStateException, CipherException
  {
      int blockSize = cipher.getBlockSize();
      int resultLen = 0;

      
      //DECRYPTION
      if (!forEncryption) {
          //при дешифровании буфер должен содержать ровно один полный блок
          if (bufOff != blockSize) {
              reset();
              
              throw new DataLengthException("last block incomplete in decryption");
          }

          int blockLen = cipher.processBlock(buf, 0, buf, 0);
          bufOff = 0;

          try {
              resultLen = blockLen - padding.padCount(buf);

              System.arraycopy(buf, 0, out, outOff, resultLen);
          } finally {
              reset();
          }
      } else {  //ENCRYPTION
          //буфер заполнен целиком: сначала шифруем его
          if (bufOff == blockSize) {
              //если мы вышли за пределы массива, то бросаем исключение
              if ((outOff + (2 * blockSize)) > out.length) {
                  reset();
                  
                  throw new DataLengthException("output buffer too short");
              }
    
              resultLen = cipher.processBlock(buf, 0, out, outOff);
              bufOff = 0;
          }
            
            padding.addPadding(buf, bufOff);
            resultLen += cipher.processBlock(buf, 0, out, outOff + resultLen);
            reset();
      }

      return resultLen;
  }
}
