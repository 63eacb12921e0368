package com.fenrovia.engine;

/**
 * Immutable; every operation returns a new instance.
 */
class ComplexNumber
{

    private final double real;
    private final double imag;

    // create a new object with the given real and imaginary parts
    ComplexNumber(double real, double imag) {
        this.real = real;
        this.imag = imag;
    }

    // return a string representation of the invoking Complex object
    public String toString() {
        // Imaginary zero is checked first, so 0+0i prints as "0.0". Since -0.0 == 0, a negative
        // zero also takes this branch.
        if (imag == 0) return real + "";
        if (real == 0) return imag + "i";
        // Example: (3, -4) prints "3.0 - 4.0i".
        if (imag <  0) return real + " - " + (-imag) + "i";
        return real + " + " + imag + "i";
    }

    // return abs/modulus/magnitude and angle/phase/argument
    double magnitude() { return Math.hypot(real, imag); }  // Math.sqrt(real*real + im*im)
    double phase()     { return Math.atan2(imag, real); }  // between -pi and pi

    // return a new Complex object whose value is (this + b)
    ComplexNumber add(ComplexNumber b) {
        ComplexNumber a = this;
        double real = a.real + b.real;
        double imag = a.imag + b.imag;
        return new ComplexNumber(real, imag);
    }

    // return a new Complex object whose value is (this - b)
    ComplexNumber subtract(ComplexNumber b) {
        ComplexNumber a = this;
        double real = a.real - b.real;
        double imag = a.imag - b.imag;
        return new ComplexNumber(real, imag);
    }

    // return a new Complex object whose value is (this * b)
    ComplexNumber multiply(ComplexNumber b) {
        ComplexNumber a = this;
        // Example: (5+6i)(-3+4i) = (-15 - 24) + (20 - 18)i = -39 + 2i.
        double real = a.real * b.real - a.imag * b.imag;
        double imag = a.real * b.imag + a.imag * b.real;
        return new ComplexNumber(real, imag);
    }

    // scalar multiplication
    // return a new object whose value is (this * alpha)
    ComplexNumber scale(double alpha) {
        return new ComplexNumber(alpha * real, alpha * imag);
    }

    // return a new Complex object whose value is the conjugate of this
    ComplexNumber conjugate() {  return new ComplexNumber(real, -imag); }

    // return a new Complex object whose value is the reciprocal of this
    ComplexNumber reciprocal() {
        // scale is the squared modulus. For 0+0i it is 0, and both parts become NaN.
        double scale = real*real + imag*imag;
        // Example: 3+4i has scale 25, giving 0.12 - 0.16i.
        return new ComplexNumber(real / scale, -imag / scale);
    }

    // return the real or imaginary part
    double getReal() { return real; }
    double getImag() { return imag; }

    // return a / b
    ComplexNumber divide(ComplexNumber b) {
        ComplexNumber a = this;
        // Dividing by zero yields NaN parts through reciprocal.
        return a.multiply(b.reciprocal());
    }

    // return a new Complex object whose value is the complex exponential of this
    ComplexNumber exp() {
        // e^(a+bi) = e^a(cos b + i sin b).
        return new ComplexNumber(Math.exp(real) * Math.cos(imag), Math.exp(real) * Math.sin(imag));
    }

    // return a new Complex object whose value is the complex sine of this
    ComplexNumber sin() {
        return new ComplexNumber(Math.sin(real) * Math.cosh(imag), Math.cos(real) * Math.sinh(imag));
    }

    // return a new Complex object whose value is the complex cosine of this
    ComplexNumber cos() {
        return new ComplexNumber(Math.cos(real) * Math.cosh(imag), -Math.sin(real) * Math.sinh(imag));
    }

    // return a new Complex object whose value is the complex tangent of this
    ComplexNumber tan() {
        return sin().divide(cos());
    }

    // a static version of add
    static ComplexNumber sum(ComplexNumber a, ComplexNumber b) {
        double real = a.real + b.real;
        double imag = a.imag + b.imag;
        return new ComplexNumber(real, imag);
    }

    // sample client for testing
    static void main(String[] args) {
        ComplexNumber a = new ComplexNumber(5.0, 6.0);
        ComplexNumber b = new ComplexNumber(-3.0, 4.0);

        System.out.println("a            = " + a);
        System.out.println("b            = " + b);
        System.out.println("Re(a)        = " + a.getReal());
        System.out.println("Im(a)        = " + a.getImag());
        System.out.println("b + a        = " + b.add(a));
        System.out.println("a - b        = " + a.subtract(b));
        System.out.println("a * b        = " + a.multiply(b));
        System.out.println("b * a        = " + b.multiply(a));
        System.out.println("a / b        = " + a.divide(b));
        System.out.println("(a / b) * b  = " + a.divide(b).multiply(b));
        System.out.println("conj(a)      = " + a.conjugate());
        System.out.println("|a|          = " + a.magnitude());
        System.out.println("tan(a)       = " + a.tan());
    }

}
