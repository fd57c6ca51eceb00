package cn.elrovan.dasuan;

//our exception
public class MyException extends Exception {
    //Parameter constructor
    public MyException(String message){
        // Carries the message for invalid input or an overlong session.
        super(message);
    }
}
