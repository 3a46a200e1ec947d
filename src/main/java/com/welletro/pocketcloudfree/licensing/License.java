/*
 * Plain holder for the integer fields of a license key, read and written through getters and
 * setters. Filling it from a key string and validating it happen elsewhere; LicenseChecker
 * receives one from LicenseUtils.getLicense. The only derived value is featureEmail, which tests
 * one bit of the features field. Fields are package-private, so classes in this package can also
 * set them directly.
 */
package com.welletro.pocketcloudfree.licensing;

public class License
{
    /**
     * Every field stays 0 after the empty constructor until a setter assigns it.
     */
    int rand;
    int signature1;
    int quantitySig;
    int signature2;
    int customerId;
    int version;
    int quantityExp;
    int keyType;
    int product;
    int reserved;
    /**
     * Expiration is kept as three separate ints; nothing here checks that they form a real date.
     */
    int expirationMonth;
    int expirationDay;
    int expirationYear;
    int gracePeriod;
    /**
     * Bit set tested against the Features constants.
     */
    int features;

    public License()
    {

    }

    public int getQuantitySig()
    {
    
        return quantitySig;
    }
    
    public void setQuantitySig(int quantitySig)
    {
    
        this.quantitySig = quantitySig;
    }

    public int getFeatures()
    {
    
        return features;
    }
    
    /**
     * Masks features with the EMAIL bit (1). For example, features 3 gives 3 & 1 = 1, so true;
     * features 2 gives 2 & 1 = 0, so false.
     */
    public boolean featureEmail()
    {
        return (getFeatures() & Features.EMAIL) == Features.EMAIL;
    }
    
    public void setFeatures(int features)
    {
    
        this.features = features;
    }

    public int getSignature1()
    {
    
        return signature1;
    }
    
    public void setSignature1(int signature1)
    {
    
        this.signature1 = signature1;
    }
    
    public int getSignature2()
    {
    
        return signature2;
    }
    
    public void setSignature2(int signature2)
    {
    
        this.signature2 = signature2;
    }

    public int getCustomerId()
    {

        return customerId;
    }
    
    public void setCustomerId(int customerId)
    {

        this.customerId = customerId;
    }
    
    public int getKeyType()
    {

        return keyType;
    }
    

    public void setKeyType(int keyType)
    {

        this.keyType = keyType;
    }
    
    public int getRand()
    {

        return rand;
    }
    
    public void setRand(int rand)
    {
    
        this.rand = rand;
    }
    
    public int getExpirationDay()
    {

        return expirationDay;
    }
    
    public void setExpirationDay(int expirationDay)
    {

        this.expirationDay = expirationDay;
    }
    
    public int getExpirationMonth()
    {

        return expirationMonth;
    }
    
    public void setExpirationMonth(int expirationMonth)
    {

        this.expirationMonth = expirationMonth;
    }
    
    public int getExpirationYear()
    {

        return expirationYear;
    }
    
    public void setExpirationYear(int expirationYear)
    {

        this.expirationYear = expirationYear;
    }

    public int getGracePeriod()
    {

        return gracePeriod;
    }
    
    public void setGracePeriod(int gracePeriod)
    {

        this.gracePeriod = gracePeriod;
    }

    public int getVersion()
    {

        return version;
    }
    
    public void setVersion(int version)
    {

        this.version = version;
    }

    public int getQuantityExp()
    {

        return quantityExp;
    }
    
    public void setQuantityExp(int quantityExp)
    {

        this.quantityExp = quantityExp;
    }
    
    public int getProduct()
    {

        return product;
    }
    
    public void setProduct(int product)
    {

        this.product = product;
    }

    public int getReserved()
    {

        return reserved;
    }

    public void setReserved(int reserved)
    {

        this.reserved = reserved;
    }

}
