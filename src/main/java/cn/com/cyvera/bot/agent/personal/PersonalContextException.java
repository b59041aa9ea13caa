package cn.com.cyvera.bot.agent.personal;

/** Failure raised by personal-data tasks, carrying an error code and the related capability. */
public final class PersonalContextException extends Exception {
    public final String code;
    public final String message;
    public final String capability;

    public PersonalContextException(
            String code, String message, String capability) {
        super(message);
        this.code = code;
        this.message = message;
        this.capability = capability;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
