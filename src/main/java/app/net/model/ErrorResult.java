/*
 * Holds an error's numeric code, description and detail, set through setters or the public fields.
 * toString prints ErrorResult(code=detail, description), e.g. ErrorResult(7=missing, Not found).
 */
package app.net.model;

public class ErrorResult {
    public int code;
    public String description;
    public String detail;

    public void setCode(int code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Override
    public String toString() {
        return String.format("ErrorResult(%d=%s, %s)", Integer.valueOf(this.code), this.detail, this.description);
    }
}
