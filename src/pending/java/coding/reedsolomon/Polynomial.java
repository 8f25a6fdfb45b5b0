/*
 * Polynomial over a GaloisField with coefficients stored highest degree first, so coefficients[0]
 * is the leading term. The constructor strips leading zeros, and the zero polynomial is {0}.
 * Addition XORs aligned terms. Multiplying by a monomial scales each term through the field and
 * shifts it up. toString shows each coefficient as a power of the generator a, using the field's
 * log table.
 */
package coding.reedsolomon;

public final class Polynomial {
	public final int[] coefficients;
	public final GaloisField field;

	public Polynomial(GaloisField field, int[] coefficients) {
		if (coefficients.length == 0) {
			throw new IllegalArgumentException();
		}
		this.field = field;
		int length = coefficients.length;
		// Leading zeros are dropped so coefficients[0] is nonzero unless the polynomial is zero.
		// For example, {0,0,3,1} becomes {3,1} and {0,0} becomes {0}.
		if (length > 1 && coefficients[0] == 0) {
			int firstNonZero = 1;
			while (firstNonZero < length && coefficients[firstNonZero] == 0) {
				firstNonZero++;
			}
			if (firstNonZero == length) {
				this.coefficients = new int[]{0};
			} else {
				int[] strippedCoefficients = new int[length - firstNonZero];
				this.coefficients = strippedCoefficients;
				System.arraycopy(coefficients, firstNonZero, strippedCoefficients, 0, strippedCoefficients.length);
			}
		} else {
			this.coefficients = coefficients;
		}
	}

	public final Polynomial add(Polynomial polynomial) {
		GaloisField field = polynomial.field;
		GaloisField field2 = this.field;
		if (!field2.equals(field)) {
			throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
		}
		if (isZero()) {
			return polynomial;
		}
		if (polynomial.isZero()) {
			return this;
		}
		int[] largerCoefficients = this.coefficients;
		int[] smallerCoefficients = polynomial.coefficients;
		// Terms are aligned at the low-degree end. The longer polynomial's first lengthDiff
		// coefficients pass through and the rest are XORed. For example, {1,2,3} + {5,3} gives {1,
		// 2^5, 3^3} = {1,7,0}.
		if (largerCoefficients.length <= smallerCoefficients.length) {
			int[] temp = largerCoefficients;
			largerCoefficients = smallerCoefficients;
			smallerCoefficients = temp;
		}
		int[] sumDiff = new int[largerCoefficients.length];
		int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
		System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);
		for (int i = lengthDiff; i < largerCoefficients.length; i++) {
			sumDiff[i] = smallerCoefficients[i - lengthDiff] ^ largerCoefficients[i];
		}
		return new Polynomial(field2, sumDiff);
	}

	/**
	 * This check works because the constructor leaves a nonzero leading coefficient unless every
	 * coefficient is zero.
	 */
	public final boolean isZero() {
		return coefficients[0] == 0;
	}

	public final Polynomial multiplyByMonomial(int degree, int coefficient) {
		if (degree < 0) {
			throw new IllegalArgumentException();
		}
		GaloisField field = this.field;
		if (coefficient == 0) {
			return field.zero;
		}
		int[] originalCoefficients = this.coefficients;
		int size = originalCoefficients.length;
		// The trailing degree slots stay zero, which raises every term by degree powers of x.
		int[] product = new int[size + degree];
		for (int i = 0; i < size; i++) {
			product[i] = field.multiply(originalCoefficients[i], coefficient);
		}
		return new Polynomial(field, product);
	}

	@Override
	public final String toString() {
		if (isZero()) {
			return "0";
		}
		int[] coefficients = this.coefficients;
		StringBuilder result = new StringBuilder((coefficients.length - 1) * 8);
		int i = coefficients.length;
		while (true) {
			i--;
			if (i < 0) {
				break;
			}
			// Here i is the power of x, so terms are printed from the highest degree down.
			int coefficient = coefficients[coefficients.length - 1 - i];
			if (coefficient != 0) {
				if (coefficient < 0) {
					if (i == coefficients.length - 1) {
						result.append("-");
					} else {
						result.append(" - ");
					}
					coefficient = -coefficient;
				} else if (result.length() > 0) {
					result.append(" + ");
				}
				if (!(i != 0 && coefficient == 1)) {
					GaloisField field = this.field;
					if (coefficient == 0) {
						field.getClass();
						throw new IllegalArgumentException();
					}
					// A coefficient is printed through its logarithm: log 0 prints 1, log 1 prints
					// a, and log 3 prints a^3.
					int log = field.logTable[coefficient];
					if (log == 0) {
						result.append('1');
					} else if (log == 1) {
						result.append('a');
					} else {
						result.append("a^");
						result.append(log);
					}
				}
				if (i != 0) {
					if (i == 1) {
						result.append('x');
					} else {
						result.append("x^");
						result.append(i);
					}
				}
			}
		}
		return result.toString();
	}
}
